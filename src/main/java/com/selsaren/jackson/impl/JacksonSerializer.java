package com.selsaren.jackson.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.syvirel.fwk.serialization.SerializerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 *
 * Utility class to use jackson serialization
 *
 */
public class JacksonSerializer {

  /**
   * Only static methods and the two shared mappers; no instances.
   */
  private JacksonSerializer() {
    // Static class
  }

  /**
   * Shared by every caller, so it must not be reconfigured after class initialisation. Streams and
   * writers are left open because callers own them. Reading is lenient: any backslash escape,
   * unquoted field names, and NaN/Infinity are accepted. Beans with no properties are written as
   * {} instead of failing. Dates are written as text, not timestamps, and are not shifted to the
   * context time zone when read.
   */
  protected static ObjectMapper doNotSerializeNullMapper = new ObjectMapper()
      .configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false)
      .configure(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER.mappedFeature(), true)
      .configure(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES.mappedFeature(), true)
      .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
      .configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false)
      .configure(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS.mappedFeature(), true);

  /*
   * Mapper that also serializes null values.
   */
  protected static ObjectMapper doSerializeNullMapper;


  static {
    // Properties whose value is null are left out of the output.
    doNotSerializeNullMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    // Each mapper gets its own module instance carrying the exception serializer.
    doNotSerializeNullMapper.registerModule(createQfsModule());

    // Repeats the first mapper's configuration feature by feature. The two mappers must stay in
    // sync so the only difference is null inclusion.
    doSerializeNullMapper = new ObjectMapper()
        .configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false)
        .configure(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER.mappedFeature(), true)
        .configure(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES.mappedFeature(), true)
        .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false)
        .configure(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS.mappedFeature(), true);
    // Null properties are written out explicitly as null.
    doSerializeNullMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
    doSerializeNullMapper.registerModule(createQfsModule());
  }

  /**
   * @return the object mapper configured to avoid the serialization of null pointers.
   */
  public static ObjectMapper getObjectMapper() {
    // The default mapper omits nulls. All deserialize methods use it, since inclusion only affects
    // writing.
    return doNotSerializeNullMapper;
  }

  /**
   * @param serializeNullValues true if null values must be serialized
   * @return the object mapper that serializes null values or not, as requested.
   */
  public static ObjectMapper getObjectMapper(boolean serializeNullValues) {
    if (serializeNullValues) {
      return doSerializeNullMapper;
    }
    return doNotSerializeNullMapper;
  }

  /**
   * @return a {@link com.fasterxml.jackson.databind.Module} containing
   *         {@link com.fasterxml.jackson.databind.JsonSerializer} for
   *         QFS classes requiring specific handling.
   */
  public static com.fasterxml.jackson.databind.Module createQfsModule() {
    // The module is named after this class's package.
    SimpleModule module = new SimpleModule(JacksonSerializer.class.getPackage().getName());

    // Registered on Exception, so SimpleModule also applies it to subclasses of Exception.
    module.addSerializer(Exception.class, new ExceptionSerializer());

    return module;
  }

  /**
   * Serialize the given object in the given writer.
   *
   * @param o the object
   * @param writer the writer
   * @param serializeNullValues true if the output format must serialize null
   *        values including empty list and maps.
   * @throws SerializerException if an error occurs
   */
  public static void serialize(Object o, Writer writer, boolean serializeNullValues) throws SerializerException {
    try {
      // Jackson reports mapping failures as IOException subtypes, so they are wrapped in
      // SerializerException too. The writer is not closed here.
      getObjectMapper(serializeNullValues).writeValue(writer, o);
    } catch (IOException ioe) {
      throw new SerializerException("Cannot serialize " + o, ioe);
    }
  }

  /**
   * Serialize the given object in the given writer.
   *
   * @param o the object
   * @param writer the writer
   * @throws SerializerException if an error occurs
   */
  public static void serialize(Object o, Writer writer) throws SerializerException {
    serialize(o, writer, false);
  }

  /**
   * Serialize the given object in the given output stream.
   *
   * @param o the object
   * @param out the output stream
   * @param serializeNullValues true if the output format must serialize null
   *        values including empty list and maps.
   * @throws SerializerException if an error occurs
   */
  public static void serialize(Object o, OutputStream out, boolean serializeNullValues) throws SerializerException {
    try {
      // The output stream is flushed by Jackson but not closed, since AUTO_CLOSE_TARGET is off.
      getObjectMapper(serializeNullValues).writeValue(out, o);
    } catch (IOException ioe) {
      throw new SerializerException("Cannot serialize " + o, ioe);
    }
  }

  /**
   * Serialize the given object in the given output stream.
   *
   * @param o the object
   * @param out the output stream
   * @throws SerializerException if an error occurs
   */
  public static void serialize(Object o, OutputStream out) throws SerializerException {
    serialize(o, out, false);
  }


  /**
   * Serialize the given object to a string
   *
   * @param o the object
   * @param serializeNullValues true if the output format must serialize null
   *        values including empty list and maps.
   * @return the serialized object
   * @throws SerializerException if an error occurs
   */
  public static String serialize(Object o, boolean serializeNullValues) throws SerializerException {
    // A StringWriter needs no closing. The string is returned only if writing succeeded.
    StringWriter sw = new StringWriter();
    try {
      getObjectMapper(serializeNullValues).writeValue(sw, o);
    } catch (IOException ioe) {
      throw new SerializerException("Cannot serialize " + o, ioe);
    }
    return sw.toString();
  }

  /**
   * Serialize the given object to a string
   *
   * @param o the object
   * @return the serialized object
   * @throws SerializerException if an error occurs
   */
  public static String serialize(Object o) throws SerializerException {
    return serialize(o, false);
  }

  // DESERIALIZE BY CLASS
  /**
   * Deserializes the given object using the given reader.
   *
   * @param clazz the class of the deserialize object
   * @param reader the reader
   * @param <T> the type of object
   * @return the deserialized object
   * @throws SerializerException if an error occurs during serialization
   */
  public static <T> T deserialize(Class<T> clazz, Reader reader) throws SerializerException {
    try {
      // The reader stays open after parsing because AUTO_CLOSE_SOURCE is off.
      return getObjectMapper().readValue(reader, clazz);
    } catch (IOException ioe) {
      throw new SerializerException("Cannot deserialize " + reader + " into " + clazz, ioe);
    }
  }

  /**
   * Deserializes the given object using the given input stream.
   *
   * @param clazz the class of the deserialize object
   * @param in the input stream.
   * @param <T> the type of object
   * @return the deserialized object
   * @throws SerializerException if an error occurs during serialization
   */
  public static <T> T deserialize(Class<T> clazz, InputStream in) throws SerializerException {
    try {
      // The stream is not closed here either. Closing it is the caller's job.
      return getObjectMapper().readValue(in, clazz);
    } catch (IOException ioe) {
      throw new SerializerException("Cannot deserialize " + in + " into " + clazz, ioe);
    }
  }

  /**
   * Deserializes the given object from its string form.
   *
   * @param clazz the class of the object to deserialize
   * @param s the string form
   * @param <T> the type of object
   * @return the deserialized object
   * @throws SerializerException if an error occurs during serialization
   */
  public static <T> T deserialize(Class<T> clazz, String s) throws SerializerException {
    // Goes through the Reader overload, so an error message shows the StringReader's toString, not
    // the input text.
    return deserialize(clazz, new StringReader(s));
  }

  /**
   * Format arguments are the rejected object and its class.
   */
  private static final String INVALIG_SOURCE_MSG = "The object %s has unknown type %s. Possible types are "
      + Reader.class
      + ", " + InputStream.class + " and "
      + String.class + ".";

  /**
   * Deserializes the given object depending on the class of the given object (can be either a string, a reader or an
   * input stream)
   *
   * @param object the object to read
   * @return the deserialize object
   * @throws SerializerException if an error occurs during deserialization or
   *         if the passed-in object is not an instance of a String, a Reader or an InputStream.
   */
  public static <T> T deserialize(Class<T> clazz, Object object) throws SerializerException {
    // Checked in the order Reader, InputStream, String. A null object matches none of them, and
    // object.getClass() in the else branch then throws NullPointerException instead of
    // SerializerException.
    if (object instanceof Reader) {
      return deserialize(clazz, (Reader) object);
    } else if (object instanceof InputStream) {
      return deserialize(clazz, (InputStream) object);
    } else if (object instanceof String) {
      return deserialize(clazz, (String) object);
    } else {
      throw new SerializerException(String.format(INVALIG_SOURCE_MSG, object, object.getClass()));
    }
  }

  // DESERIALIZE BY JAVA TYPE
  /**
   * Deserializes the given object using the given reader.
   *
   * @param type the raw type of the deserialize object in case of a generic type
   * @param reader the reader
   * @param <T> the type of object
   * @return the deserialized object
   * @throws SerializerException if an error occurs during serialization
   */
  public static <T> T deserialize(JavaType type, Reader reader) throws SerializerException {
    try {
      // A JavaType keeps generic parameters that a Class cannot express, for example a List of a
      // given element type.
      return getObjectMapper().readValue(reader, type);
    } catch (IOException ioe) {
      throw new SerializerException("Cannot deserialize " + reader + " into " + type, ioe);
    }
  }

  /**
   * Deserializes the given object using the given input stream.
   *
   * @param type the raw type of the deserialize object in case of a generic type
   * @param in the input stream.
   * @param <T> the type of object
   * @return the deserialized object
   * @throws SerializerException if an error occurs during serialization
   */
  public static <T> T deserialize(JavaType type, InputStream in) throws SerializerException {
    try {
      return getObjectMapper().readValue(in, type);
    } catch (IOException ioe) {
      throw new SerializerException("Cannot deserialize " + in + " into " + type, ioe);
    }
  }

  /**
   * Deserializes the given object from its string form.
   *
   * @param type the raw type of the object to deserialize in case of a generic type
   * @param s the string form
   * @param <T> the type of object to return
   * @return the deserialized object
   * @throws SerializerException if an error occurs during serialization
   */
  public static <T> T deserialize(JavaType type, String s) throws SerializerException {
    return deserialize(type, new StringReader(s));
  }

  /**
   * Deserializes the given object depending on the class of the given object (can be either a string, a reader or an
   * input stream)
   *
   * @param object the object to read
   * @return the deserialize object
   * @throws SerializerException if an error occurs during deserialization or
   *         if the passed-in object is not an instance of a String, a Reader or an InputStream.
   */
  public static <T> T deserialize(JavaType type, Object object) throws SerializerException {
    // Same dispatch and null behaviour as the Class-based variant.
    if (object instanceof Reader) {
      return deserialize(type, (Reader) object);
    } else if (object instanceof InputStream) {
      return deserialize(type, (InputStream) object);
    } else if (object instanceof String) {
      return deserialize(type, (String) object);
    } else {
      throw new SerializerException(String.format(INVALIG_SOURCE_MSG, object, object.getClass()));
    }
  }

  // DESERIALIZE BY TYPE REFERENCE
  /**
   * Deserializes the given object using the given reader.
   *
   * @param ref the typeReference to the deserialize object
   * @param reader the reader
   * @param <T> the type of object
   * @return the deserialized object
   * @throws SerializerException if an error occurs during serialization
   */
  public static <T> T deserialize(TypeReference<T> ref, Reader reader) throws SerializerException {
    try {
      // The TypeReference carries the full generic type captured by its anonymous subclass.
      return getObjectMapper().readValue(reader, ref);
    } catch (IOException ioe) {
      throw new SerializerException("Cannot deserialize " + reader + " into " + ref, ioe);
    }
  }

  /**
   * Deserializes the given object using the given input stream.
   *
   * @param ref the typeReference to the deserialize object
   * @param in the input stream.
   * @param <T> the type of object
   * @return the deserialized object
   * @throws SerializerException if an error occurs during serialization
   */
  public static <T> T deserialize(TypeReference<T> ref, InputStream in) throws SerializerException {
    try {
      return getObjectMapper().readValue(in, ref);
    } catch (IOException ioe) {
      throw new SerializerException("Cannot deserialize " + in + " into " + ref, ioe);
    }
  }

  /**
   * Deserializes the given object from its string form.
   *
   * @param ref the typeReference to the object to deserialize
   * @param s the string form
   * @param <T> the type of object to return
   * @return the deserialized object
   * @throws SerializerException if an error occurs during serialization
   */
  public static <T> T deserialize(TypeReference<T> ref, String s) throws SerializerException {
    return deserialize(ref, new StringReader(s));
  }

  /**
   * Deserializes the given object depending on the class of the given object (can be either a string, a reader or an
   * input stream)
   *
   * @param object the object to read
   * @return the deserialize object
   * @throws SerializerException if an error occurs during deserialization or
   *         if the passed-in object is not an instance of a String, a Reader or an InputStream.
   */
  public static <T> T deserialize(TypeReference<T> ref, Object object) throws SerializerException {
    // Same dispatch and null behaviour as the Class-based variant.
    if (object instanceof Reader) {
      return deserialize(ref, (Reader) object);
    } else if (object instanceof InputStream) {
      return deserialize(ref, (InputStream) object);
    } else if (object instanceof String) {
      return deserialize(ref, (String) object);
    } else {
      throw new SerializerException(String.format(INVALIG_SOURCE_MSG, object, object.getClass()));
    }
  }
}

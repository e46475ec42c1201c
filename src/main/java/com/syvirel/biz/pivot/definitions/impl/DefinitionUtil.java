package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoException;
import com.ixdaro.type.IFieldType;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.biz.pivot.definitions.IComparatorOrderDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.types.IFactoryValue;

import java.lang.reflect.Method;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Utility class for definitions.
 *
 */
public class DefinitionUtil {

   /**
    * Private constructor.
    */
   private DefinitionUtil() {
      super();
   }

   /**
    * Creates a comparator from its description.
    *
    * @param comparatorDescription the comparator description.
    * @return the comparator.
    * @throws IxdaRoException if unable to create the comparator or its orders.
    */
   public static IComparator<?> generateComparator(final IComparatorDescription comparatorDescription)
         throws IxdaRoException {

      // A missing description or plugin key yields null, not an exception.
      if (comparatorDescription == null || comparatorDescription.getPluginKey() == null) {
         return null;
      }

      // Comparator
      final IFactoryValue<IComparator> factoryValue =
            (IFactoryValue) Registry.getExtendedPlugin(IComparator.class).valueOf(comparatorDescription.getPluginKey());

      // An unregistered plugin key is reported as a checked IxdaRoException.
      if (factoryValue == null) {
         throw new IxdaRoException("ERROR, the comparator with key {0} is not defined in the Registry.",
               comparatorDescription.getPluginKey());
      }

      IComparator<?> comparator = null;
      comparator = factoryValue.create();

      // Orders
      final List<IComparatorOrderDescription> orders = comparatorDescription.getOrders();

      if (orders == null) {
         return comparator;
      }

      // Orders are applied in list order. Every public method named "set" + order name, ignoring
      // case, is invoked with the value; for example, order "Foo" matches setFoo and SETFOO. An
      // order with no matching method is skipped, and a later order with the same name overwrites
      // an earlier one. Any invocation failure is wrapped in IxdaRoException.
      for (final IComparatorOrderDescription order : orders) {
         for (final Method method : comparator.getClass().getMethods()) {
            if (method.getName().equalsIgnoreCase("set" + order.getName())) {
               try {
                  method.invoke(comparator, order.getValue());
               } catch (final Exception e) {
                  throw new IxdaRoException(e);
               }
            }
         }
      }

      return comparator;
   }

   /**
    * Creates a comparator from its description. If the comparator is the natural or a reverse order comparator, it is
    * optimized.
    *
    * @param comparatorDescription the comparator description.
    * @param dataType the data type to compare with the comparator.
    * @return the comparator.
    * @throws IxdaRoException if unable to create the comparator or its orders.
    */
   @SneakyThrows
   public static IComparator<?> generateOptimizedComparator(final IComparatorDescription comparatorDescription,
         final IFieldType dataType) throws IxdaRoException {

      if (comparatorDescription == null || comparatorDescription.getPluginKey() == null) {
         return null;
      }

      // Works on a clone so the caller's description keeps its plugin key. @SneakyThrows lets a
      // checked exception from clone escape without being declared.
      final IComparatorDescription newDesc = comparatorDescription.clone();

      // Only the exact keys "NaturalOrder" and "ReverseOrder" are rewritten. Any other key, and
      // the orders, pass through unchanged.
      if ("NaturalOrder".equals(comparatorDescription.getPluginKey())) {
         newDesc.setPluginKey(getOptimizedNaturalOrderComparatorKey(dataType));
      } else if ("ReverseOrder".equals(comparatorDescription.getPluginKey())) {
         newDesc.setPluginKey(getOptimizedReverseOrderComparatorKey(dataType));
      }

      return generateComparator(newDesc);
   }

   /**
    * Returns the factory key of the optimized reverse order comparator for given data type.
    *
    * @param dataType the data type.
    * @return the factory key of the optimized reverse order comparator for given data type.
    */
   protected static String getOptimizedReverseOrderComparatorKey(
      IFieldType dataType) {

      // Switch on the content type of the field
      switch (dataType.getContentType()) {
         case INTEGER:
            return "IntReversed";
         case LONG:
            return "LongReversed";
         case FLOAT:
            return "FloatReversed";
         case DOUBLE:
            return "DoubleReversed";
         // A non-Comparable object type falls through to the default case and gets "ReverseOrder".
         // STRING has no case here, so it gets "ReverseOrder" too.
         case OBJECT:
            // if we can, we compare two classes with Comparable<>
            if (Comparable.class.isAssignableFrom(dataType.getDataClass())) {
               return "ComparableReversed";
            }
         default:
            return "ReverseOrder";
      }
   }

   /**
    * Returns the factory key of the optimized natural order than can be used
    * to compare to values of given type. (e.g. "LONG" for a long value)
    *
    * @param dataType the data type.
    * @return the factory key of the optimized natural order comparator for given data type.
    */
   protected static String getOptimizedNaturalOrderComparatorKey(
      IFieldType dataType) {

      // Switch on the content type of the field
      switch (dataType.getContentType()) {
         case INTEGER:
            return "INT";
         case LONG:
            return "LONG";
         case FLOAT:
            return "FLOAT";
         case DOUBLE:
            return "DOUBLE";
         // Unlike the reversed variant, this branch returns explicitly instead of falling through.
         case OBJECT:
            // if we can, we compare two classes with Comparable<>
            if (Comparable.class.isAssignableFrom(dataType.getDataClass())) {
               return "Comparable";
            }
            return "NaturalOrder";
         case STRING:
            return "STRING";
         default:
            return "NaturalOrder";
      }
   }
}

/*
 * Generates at runtime, with Javassist, one IChunkBinding class per pair of concrete chunk
 * classes. The generated copy, transfer and transferContiguously methods loop over rows, calling
 * typed read and write methods on fields declared with those concrete types. getBinding maps the
 * class pair to a slot index through DIC, grows CACHE when needed, and on first use compiles and
 * caches the constructor under the class lock. It then builds a fresh binding from the two chunks.
 * The read/write suffix comes from the destination's binding type, and a null check is added when
 * the source is IArrayNullable.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.buffer.impl.BufferChunkDouble;
import com.selsaren.chunk.direct.impl.DirectChunkDouble;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.QfsStrings;

import java.lang.reflect.Constructor;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

public class ChunkBindingCompiler {
	
	/**
	 * Gives each distinct class pair a dense index in order of first use (first pair 0, second 1,
	 * and so on); that index selects the pair's slot in CACHE.
	 */
	protected static final Map<CompilationKey, Integer> DIC = new HashMap<>();
	
	/**
	 * Compiled constructors indexed by DIC position; the array starts with 8 slots and is doubled
	 * until an index fits.
	 */
	@SuppressWarnings("unchecked")
	protected static Constructor<? extends IChunkBinding>[] CACHE = new Constructor[8];
	
	public static IChunkBinding getBinding(final IChunk<?> from, final IChunk<?> to) {
		final CompilationKey key = new CompilationKey(from.getClass(), to.getClass());
		
		final int compilationKey = getConstructorPosition(key);
		
		// unlikely
		if(compilationKey >= CACHE.length) {
			synchronized (ChunkBindingCompiler.class) {
				// Rechecked under the lock because another thread may already have grown the
				// array; for index 20 the length goes from 8 to 16 to 32.
				while(compilationKey >= CACHE.length) {
					CACHE = Arrays.copyOf(CACHE, CACHE.length << 1);
				}
			}
		}
		
		Constructor<? extends IChunkBinding> compiled = CACHE[compilationKey];
		
		// compile (if needed)
		if(compiled == null) {
			synchronized (ChunkBindingCompiler.class) {
				// Re-read under the lock so that when two threads both saw null, only the first
				// compiles; the second finds the cached constructor.
				compiled = CACHE[compilationKey];
				
				if (compiled == null) {
					final String className = getClassName(from, to);
					final Class<? extends IChunkBinding> compiledClass = compile(className, from, to);
					try {
						// Looked up by the exact concrete classes, matching the parameter types
						// given to the generated constructor.
						compiled = compiledClass.getConstructor(from.getClass(), to.getClass());
					} catch (final Exception e) {
						throw new IxdaRoRuntimeException("Could not instantiate aggregation binding for " + key, e);
					}
					
					CACHE[compilationKey] = compiled;
				}
			}
		}
		
		// create binding
		try {
			// Each call returns a new binding instance; only the class and its constructor are
			// shared.
			return compiled.newInstance(from, to);
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException("Could not instantiate aggregation binding for " + key, e);
		}

	}
	
	private static int getConstructorPosition(final CompilationKey key) {
		// DIC is a HashMap, so it is read under the same lock as it is written.
		synchronized (DIC) {
			// size() is evaluated before the insert, so a new key receives the count of keys
			// already present.
			return DIC.computeIfAbsent(key, k -> DIC.size());
		}
	}

	protected static String getClassName(final IChunk<?> from, final IChunk<?> to) {
		// For DirectChunkDouble to BufferChunkDouble this yields
		// CompiledChunkBindind_DirectChunkDouble_BufferChunkDouble in this package.
		return ChunkBindingCompiler.class.getPackage().getName() + ".CompiledChunkBindind_" + from.getClass().getSimpleName() + "_" + to.getClass().getSimpleName();
	}

	@SuppressWarnings("unchecked")
	protected static Class<? extends IChunkBinding> compile(final String className, final IChunk<?> from, final IChunk<?> to) {
		try {
			final ClassPool classPool = ClassPool.getDefault();
			final CtClass intf = classPool.get(IChunkBinding.class.getName());
			final CtClass cls = classPool.makeClass(className);
			cls.addInterface(intf);

			final CtClass fromClass = classPool.get(from.getClass().getName());
			final CtClass toClass = classPool.get(to.getClass().getName());

			// Fields use the concrete chunk types, so the generated calls bind directly to those
			// classes' methods.
			final CtField fromField = new CtField(fromClass, "from", cls);
			final CtField toField = new CtField(toClass, "to", cls);
			cls.addField(fromField);
			cls.addField(toField);

			final CtConstructor constructor = CtNewConstructor.make(new CtClass[] { fromClass, toClass },
				new CtClass[] {}, getConstructorSrc(className, from.getClass(), to.getClass()), cls);
			cls.addConstructor(constructor);

			final String type = getBindingType(from, to);

			cls.addMethod(CtNewMethod.make(getCopySrc(from, to, type), cls));
			cls.addMethod(CtNewMethod.make(getTransferSrc(from, to, type), cls));
			cls.addMethod(CtNewMethod.make(getTransferContiguouslySrc(from, to, type), cls));

			final ProtectionDomain pDomain = ChunkBindingCompiler.class.getProtectionDomain();
			final ClassLoader classLoader = ChunkBindingCompiler.class.getClassLoader();
			// Defines the class alongside ChunkBindingCompiler as its neighbour, which is why
			// getClassName places it in this package.
			final Class<? extends IChunkBinding> javaClass = (Class<? extends IChunkBinding>) cls.toClass(ChunkBindingCompiler.class);
			
			return javaClass;
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException("Could not compile class.", e);
		}
	}

	protected static String getBindingType(final IChunk<?> from, final IChunk<?> to) {
		// Chosen by the destination. An unlisted type gives an empty suffix, and the generated
		// code then calls the untyped read and write.
		switch (to.getBindingType()) {
		case Types.CONTENT_BOOLEAN:
			return "Boolean";
		case Types.CONTENT_INT:
			return "Int";
		case Types.CONTENT_LONG:
			return "Long";
		case Types.CONTENT_FLOAT:
			return "Float";
		case Types.CONTENT_DOUBLE:
			return "Double";
		default:
			return "";
		}
	}

	/**
	 * Builds and returns the exception; it is not thrown here.
	 */
	protected static IxdaRoRuntimeException unsupportedBinding(final IChunk<?> from, final IChunk<?> to) {
		return new IxdaRoRuntimeException("The binding between " + from + " and " + to + " is not supported.");
	}

	protected static String getConstructorSrc(final String className, final Class<?> from, final Class<?> to) {
		StringBuilder sb = new StringBuilder();

		sb.append("{\n");
		sb.append("\tsuper();");
		// In Javassist source, $1 and $2 are the first and second constructor parameters.
		sb.append("\tthis.from = $1;\n");
		sb.append("\tthis.to = $2;");
		sb.append("}");
		return sb.toString();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String getCopySrc(final IChunk<?> from, final IChunk<?> to, final String type) {
		final StringBuilder sb = new StringBuilder();

		sb.append("public void copy(int fromPos, int toPos, int length) {\n");
		// copy(10, 0, 3) copies source rows 10, 11 and 12 to destination rows 0, 1 and 2.
		sb.append("\tfor(int i = 0; i < length; ++i) {\n");
		appendCopyLine(sb, from, to, "fromPos + i", "toPos + i", type);

		sb.append("\t}\n");
		sb.append("}");
		return sb.toString();
	}

	public static String getTransferSrc(final IChunk<?> from, final IChunk<?> to, final String type) {
		final StringBuilder sb = new StringBuilder();

		sb.append("public void transfer(int[] mapping, int length) {\n");
		sb.append("\tfor (int i = 0, j = 0; i < length; ++i) {\n");
		// mapping holds pairs of source and destination rows, and length counts pairs. For
		// example, {5, 0, 7, 1} with length 2 copies row 5 to 0 and row 7 to 1, so the array needs
		// 2 * length entries.
		sb.append("\t\tfinal int fromPos = mapping[j++];\n");
		sb.append("\t\tfinal int toPos = mapping[j++];\n");
		appendCopyLine(sb, from, to, "fromPos", "toPos", type);

		sb.append("\t}\n");
		sb.append("}");
		return sb.toString();
	}

	public static String getTransferContiguouslySrc(final IChunk<?> from, final IChunk<?> to, final String type) {
		final StringBuilder sb = new StringBuilder();

		sb.append("public void transferContiguously(int[] fromRows, int length) {\n");
		sb.append("\tfor(int i = 0; i < length; ++i) {\n");
		// Fills destination rows 0 to length - 1 from the source rows listed in fromRows.
		appendCopyLine(sb, from, to, "fromRows[i]", "i", type);

		sb.append("\t}\n");
		sb.append("}");
		return sb.toString();
	}

	protected static void appendCopyLine(
		final StringBuilder sb,
		final IChunk<?> from,
		final IChunk<?> to,
		final String srcIdx,
		final String dstIdx,
		final String type) {

		// The null branch is generated only when the source implements IArrayNullable and a typed
		// suffix exists; null source rows are then written as null instead of being read through
		// the typed method.
		final boolean nullable = from instanceof IArrayNullable && !type.isEmpty();

		String template = "";
		if (nullable) {
			template += "\t\tif(from.isNull(%{srcIdx})) {\n\t\t\tto.write(%{dstIdx}, null);\n\t\t} else {\n\t";
		}

		// With type Double inside copy, this becomes to.writeDouble(toPos + i,
		// from.readDouble(fromPos + i));
		template += "\t\tto.write%{Type}(%{dstIdx}, from.read%{Type}(%{srcIdx}));\n";

		if (nullable) {
			template += "\t\t}\n";
		}

		sb.append(QfsStrings.format(
			template.toString(),
			QfsArrays.mutableMap("Type", type, "dstIdx", dstIdx, "srcIdx", srcIdx)));
	}

	/**
	 * Identifies a pair by the two Class objects compared by identity, so subclasses and classes
	 * from other loaders form distinct keys.
	 */
	protected static class CompilationKey {
		protected final Class<?> from;
		protected final Class<?> to;
		
		protected CompilationKey(final Class<?> from, final Class<?> to) {
			super();
			this.from = from;
			this.to = to;
		}
		
		@Override
		public int hashCode() {
			return from.hashCode() + 31 * to.hashCode();
		}
		
		@Override
		public boolean equals(final Object other) {
			if(other == null) {
				return false;
			}
			
			if(other.getClass() != getClass()) {
				return false;
			}
			
			final CompilationKey key = (CompilationKey) other;
			
			return from == key.from && to == key.to;
		}
		
		@Override
		public String toString() {
			return from.getSimpleName() + " -> " + to.getSimpleName();
		}
	}
	
	/**
	 * Builds one binding between two double chunks of capacity 100 and prints it.
	 */
	public static void main(String[] args) {
		IChunk<?> from = new DirectChunkDouble(100, Chunks.allocator().getNativeMemoryAllocator());
		IChunk<?> to = new BufferChunkDouble(100, DirectBufferAllocator.allocator());
		
		IChunkBinding binding = ChunkBindingCompiler.getBinding(from,to);
		
		System.out.println(binding);
	}
}

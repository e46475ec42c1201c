package com.selsaren.chunk.direct.allocator.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.platform.IPlatform;
import com.selsaren.platform.IThreadOnNumaNode;
import com.selsaren.pool.impl.PlacementPolicies;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.map.TLongLongMap;
import gnu.trove.map.hash.TLongLongHashMap;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for memory allocation.
 *
 */
public class NativeMemoryAllocatorUtil {

  /** Logger */
  private static final Logger LOGGER = Logger.getLogger(NativeMemoryAllocatorUtil.class.getName());

  /** Whether the allocators are NUMA-aware */
  protected static final boolean NUMA_AWARE =
      IPlatform.CURRENT_PLATFORM.isNumaAvailable()
          && (PlacementPolicies.SELECTED_POLICY == PlacementPolicies.PLACED);

  /**
   * Returns the NUMA node of the current thread.
   *
   * @return the current NUMA node
   */
  public static final int getCurrentNumaNode() {
    // When NUMA is unavailable or the placement policy is not PLACED, every thread maps to node 0.
    if (NUMA_AWARE) {
      final Thread thread = Thread.currentThread();

      // Threads are not always of type IThreadOnNumaNode; for the others the platform
      // is asked for the current node
      if (thread instanceof IThreadOnNumaNode) {
        return ((IThreadOnNumaNode) thread).getNodeId();
      } else {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(
              Level.FINE,
              "The current thread "
                  + thread
                  + " is not a "
                  + IThreadOnNumaNode.class.getSimpleName()
                  + ". Direct memory allocation should only be done by a thread spawned by ActivePivot.");
        }
        return IPlatform.CURRENT_PLATFORM.getCurrentNumaNode();
      }
    }

    return 0;
  }

  /**
   * Parse a string of the form XXk=YYm,XXXXg=YYYt ... XX=ZZZZk,X=XXm k->KiB, m->MiB, g->GiB,
   * t->TiB
   *
   * @param parameter a string parameter using the format given above
   */
  public static TLongLongMap parse(String parameter) {
    String mappingToParse[] = parameter.split(",");
    TLongLongMap mapping = null;
    for (String e : mappingToParse) {
      String chunkSizeToMMapSize[] = e.split("=");
      if (chunkSizeToMMapSize == null || chunkSizeToMMapSize.length != 2) {
        throw new IxdaRoRuntimeException("Incorrect format parameter for " + e);
      }
      // The map is created lazily, which is why an input with no entries returns null.
      if (mapping == null) mapping = new TLongLongHashMap();
      mapping.put(
          parseMemorySetting(chunkSizeToMMapSize[0]), parseMemorySetting(chunkSizeToMMapSize[1]));
    }

    return mapping;
  }

  /**
   * Parse a string like XXXk or XXm or XXg or XXt or a pure number X
   *
   * @param setting String to read. If it does not end with a letter specifying the power to apply,
   *     we assume the default unit is a byte
   */
  public static long parseMemorySetting(String setting) {
    long factor;

    // k -> KiB, m -> MiB, g-> GiB, t->TiB, or a pure number
    String unit = setting.substring(setting.length() - 1, setting.length());

    int v;

    try {
      // Check whether the argument is a pure number
      Integer.valueOf(unit);
      v = Integer.valueOf(setting);
    } catch (NumberFormatException e) {
      // Not a pure number
      // Extract the number representing the size of the block
      v = Integer.valueOf(setting.substring(0, setting.length() - 1));
      unit = unit.toLowerCase();
    }

    switch (unit) {
      case "k":
        factor = 1024;
        break;
      case "m":
        factor = 1024 * 1024;
        break;
      case "g":
        // The long literal keeps the product from overflowing int once it is multiplied by the
        // value.
        factor = 1024 * 1024 * 1024L;
        break;
      case "t":
        factor = 1024 * 1024 * 1024L * 1024L;
        break;
      // An unrecognised letter is not rejected: "32x" yields 32 bytes.
      default:
        factor = 1L;
    }

    return factor * v;
  }

  /**
   * Just a test method for playing w/ the unit format
   *
   * @param args
   */
  public static void main(String[] args) {
    printSize(parseMemorySetting("32"));
    printSize(parseMemorySetting("32k"));
    printSize(parseMemorySetting("32m"));
    printSize(parseMemorySetting("32M"));
    printSize(parseMemorySetting("32G"));

    System.out.println(parse("32m=32g,10=56k"));
  }

  protected static void printSize(long byteCount) {
    System.out.println(MessageUtil.printDataSize(byteCount));
  }
}

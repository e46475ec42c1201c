package com.ixdaro.database.internal.schema;

import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.selsaren.multiversion.IEpoch;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * {@link IEpochMapper} built from the epochs of the heads before a structural change, each mapped
 * to the epoch created for its branch by the change.
 */
public class EpochMapper implements IEpochMapper {

  /** The new epoch of each previous head epoch, ordered by previous epoch. */
  private final NavigableMap<IEpoch, IEpoch> epochs;

  /** The previous head epochs, by id. */
  private final NavigableMap<Long, IEpoch> epochsById = new TreeMap<>();

  /**
   * Constructor.
   *
   * @param epochs the new epoch of each previous head epoch
   */
  public EpochMapper(final Map<IEpoch, IEpoch> epochs) {
    this.epochs = new TreeMap<>(epochs);
    this.epochs.keySet().forEach(e -> this.epochsById.put(e.getId(), e));
  }

  @Override
  public IEpoch getRewrittenEpoch(final IEpoch previousEpoch) {
    final IEpoch rewritten = this.epochs.get(previousEpoch);
    if (rewritten == null) {
      throw new IllegalArgumentException("The epoch " + previousEpoch + " is not a rewritten head");
    }
    return rewritten;
  }

  @Override
  public IEpoch getRewrittenEpoch(final String branch) {
    return this.epochs.values().stream()
        .filter(e -> e.getBranch().equals(branch))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No rewritten epoch on branch " + branch));
  }

  @Override
  public IEpoch getLatestEpoch() {
    return this.epochs.values().stream().max(IEpoch::compareTo).orElseThrow();
  }

  @Override
  public IEpoch getOldestEpoch() {
    return this.epochs.values().stream().min(IEpoch::compareTo).orElseThrow();
  }

  @Override
  public Set<String> getBranches() {
    return this.epochs.values().stream().map(IEpoch::getBranch).collect(Collectors.toSet());
  }

  /**
   * An epoch id at or before a previous head is rewritten to the new epoch of the first previous
   * head it does not follow; an id after all the previous heads (such as an open bound) is kept.
   */
  @Override
  public long rewriteEpoch(final long epochId) {
    final Map.Entry<Long, IEpoch> head = this.epochsById.ceilingEntry(epochId);
    if (epochId < 0 || head == null) {
      return epochId;
    }
    return this.epochs.get(head.getValue()).getId();
  }

  @Override
  public String toString() {
    return "EpochMapper" + this.epochs;
  }
}

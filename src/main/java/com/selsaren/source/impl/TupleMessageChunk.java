package com.selsaren.source.impl;

import com.selsaren.msg.ITranslator;
import com.selsaren.source.IStoreMessageChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link IStoreMessageChunk}.
 * Stores tuples in a ArrayList that will be added to when append
 * is called and checks if the translated objects should be
 * stored (via the store method).
 *
 * @param <E>
 *            the object of the chunk
 */
public class TupleMessageChunk<E> implements IStoreMessageChunk<E> {

  /** List of tuples in this chunk */
  protected final List<Object[]> tuples;
  /** Translator to map elements to tuples */
  protected ITranslator<E, Object[], ?> translator;

  /**
   * constructor
   *
   * @param translator translator from the element to a tuple
   */
  public TupleMessageChunk(ITranslator<E, Object[], ?> translator) {
    this.tuples = new ArrayList<>();
    this.translator = translator;
  }

  @Override
  public boolean append(E input) {
    // The translator may return null; such elements are dropped and append returns false.
    final Object[] tuple = this.translator.translate(input);
    return store(tuple);
  }

  @Override
  public List<Object[]> getTuples() {
    return this.tuples;
  }

  /**
   * checks if the tuple should be added to the list of tuples
   *
   * @param tuple tuple to store
   * @return true if the tuple was successfully stored
   */
  protected boolean store(Object[] tuple) {
    // Null or rejected tuples are never stored, so getTuples only holds accepted tuples.
    if (tuple != null && acceptTuple(tuple)) {
      this.tuples.add(tuple);
      return true;
    }
    return false;
  }

  /**
   * @param tuple tuple to check
   * @return true if the tuple should be added to the list
   */
  protected boolean acceptTuple(Object[] tuple) {
    // By default all records are accepted. Subclasses can override this method
    // to reject / accept records however they want.
    return true;
  }
}

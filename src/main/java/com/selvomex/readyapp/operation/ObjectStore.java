/*
 * Minimal keyed store contract: put objects under string keys, count them, clear them and read
 * back every stored value.
 */
package com.selvomex.readyapp.operation;

import java.util.Collection;

public interface ObjectStore {
  int size();
  void clear();
  void put(String key, Object event);
  Collection<Object> values();
}

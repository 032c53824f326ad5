package com.raltalix.digivents.synchro;

import java.util.LinkedHashMap;

/**
 * A map whose keys iterate in insertion order.
 */
public class PositionPreserveMap<K, V> extends LinkedHashMap<K, V> {
}

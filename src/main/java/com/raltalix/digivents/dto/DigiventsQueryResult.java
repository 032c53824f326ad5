/*
 * A named list type of string-keyed rows, adding no members.
 */
package com.raltalix.digivents.dto;

import java.util.ArrayList;
import java.util.Map;

public class DigiventsQueryResult extends ArrayList<Map<String, Object>> {
}

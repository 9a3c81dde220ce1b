// Stand-in for the host's API (com.rapidminer.*): key-value notes attached to an IOObject.
package com.rapidminer.operator;

import java.util.LinkedHashMap;

public class Annotations extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
}

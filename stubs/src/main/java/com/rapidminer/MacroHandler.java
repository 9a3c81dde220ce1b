// Stand-in for the host's API (com.rapidminer.*): the macros (named values) of a process.
package com.rapidminer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MacroHandler {

    private final Map<String, String> macros = new LinkedHashMap<>();

    public void addMacro(String name, String value) {
        macros.put(name, value);
    }

    public String getMacro(String name) {
        return macros.get(name);
    }

    public Iterator<String> getDefinedMacroNames() {
        return new ArrayList<>(macros.keySet()).iterator();
    }
}

// Stand-in for the host's API (com.rapidminer.*): an object that travels between operators.
package com.rapidminer.operator;

import java.io.Serializable;

public interface IOObject extends Serializable {

    Annotations getAnnotations();
}

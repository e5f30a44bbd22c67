/*
 * A FileProvider subclass with no members; it inherits all behaviour.
 */
package com.quavotor.re0;

import androidx.core.content.FileProvider;

public class Re0FileProvider extends FileProvider {
}

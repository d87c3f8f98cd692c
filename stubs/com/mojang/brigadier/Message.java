/* Stand-in for Brigadier's Message (stubs/): text a command system shows. */
package com.mojang.brigadier;

public interface Message {
    String getString();
}

/*
 * Splits a command string into an argument array using shell-like quoting, without running a
 * shell. Unquoted whitespace separates arguments. Single quotes keep their contents literally.
 * Inside double quotes only `\\` and `\"` are escapes. Quoted and unquoted text next to each other
 * join into one argument.
 */
package com.mivadex.app

object FfmpegArguments {
    fun parse(command: String): Array<String> {
        if (command.contains('\u0000')) throw IllegalArgumentException("Invalid argument")

        val arguments = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var hasArgument = false
        var index = 0

        while (index < command.length) {
            val character = command[index]
            when {
                // For example, `"a\"b"` yields `a"b`. A backslash before any other character stays
                // literal.
                quote == '"' && character == '\\' && index + 1 < command.length &&
                    (command[index + 1] == '\\' || command[index + 1] == '"') -> {
                    index += 1
                    current.append(command[index])
                    hasArgument = true
                }
                quote != null && character == quote -> quote = null
                quote == null && (character == '\'' || character == '"') -> {
                    quote = character
                    // Set when a quote opens, so `''` still produces an empty argument; for
                    // example, `-i "my file.mp4" ''` gives `-i`, `my file.mp4` and an empty
                    // string.
                    hasArgument = true
                }
                quote == null && character.isWhitespace() -> {
                    if (hasArgument) {
                        arguments.add(current.toString())
                        current.setLength(0)
                        hasArgument = false
                    }
                }
                else -> {
                    current.append(character)
                    hasArgument = true
                }
            }
            index += 1
        }

        if (quote != null) throw IllegalArgumentException("Unterminated argument")
        if (hasArgument) arguments.add(current.toString())
        return arguments.toTypedArray()
    }
}

/*
 * Greets a mutable name; shout() uppercases that greeting and carries the ExistingApi exemption
 * annotation.
 */
package example

class Greeter(var name: String) {
    fun greet() = "Hello, $name"

    @kotlinx.library.watchdog.ExistingApi
    fun shout(): String = greet().uppercase()
}

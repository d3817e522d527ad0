/*
 * Data record tying a key, an optional modifier key and an OSC address to on and off values.
 */
package gay.lilyy

data class KeyMapping(
    val key: String,
    val modKey: String?,
    val oscAddress: String,
    val oscValueOn: Any,
    val oscValueOff: Any,
    val delay: Int = 0,

    val rand: Float
)

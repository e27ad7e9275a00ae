package uk.co.beltebex.cipher.settings

/** App theme: follow the device, or always dark or light. */
enum class ThemeMode { SYSTEM, DARK, LIGHT }

package uk.co.beltebex.cipher.testing.server

import java.io.File
import java.nio.file.Files
import stubs.server.StandInServer

/**
 * One stand-in server for the whole test JVM, loaded outside Robolectric's sandbox so the runner
 * and the tests see the same instance. Tests keep apart by using fresh accounts.
 */
object TestServer {
    val updatesDir: File = Files.createTempDirectory("cipher-updates").toFile()

    val server: StandInServer by lazy {
        StandInServer(updatesDir = updatesDir).start().also { System.setProperty("cipher.server", it.baseUrl) }
    }
}

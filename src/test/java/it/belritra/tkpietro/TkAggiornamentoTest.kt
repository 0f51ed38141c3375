/*
 * Checks the verdicts of the "tk/aggiornamento" channel handler that MainActivity registers, under
 * Robolectric. The installed package is given one signing certificate in the fake package manager.
 * Each case registers an archive PackageInfo under a fresh path, then calls verificaApk with that
 * path the way Dart would and compares the answer.
 */
package it.belritra.tkpietro

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TkAggiornamentoTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val pm = shadowOf(activity.packageManager)
    private val nostra = Signature(byteArrayOf(1))
    private val altra = Signature(byteArrayOf(2))
    /**
     * Numbers archive paths so that each registration in a test gets its own path and cannot
     * overwrite an earlier one.
     */
    private var archivi = 0

    /**
     * The installed package's signer is set to nostra, the certificate every case is compared
     * against.
     */
    init {
        pm.getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(nostra)) }
    }

    /** Calls the channel as Dart would and returns its answer, "notImplemented" for that reply. */
    private fun chiama(metodo: String, argomenti: Map<String, Any?>): Any? {
        // Read right after onMethodCall returns, so only an answer given during that call is seen;
        // otherwise the result is null.
        var risposta: Any? = null
        activity.flutterEngine.dartExecutor.binaryMessenger.handlers.getValue("tk/aggiornamento")
            .onMethodCall(MethodCall(metodo, argomenti), object : MethodChannel.Result {
                override fun success(result: Any?) { risposta = result }
                override fun notImplemented() { risposta = "notImplemented" }
            })
        return risposta
    }

    /** Registers an APK as the host's parser reads it and asks the channel to verify it. */
    private fun verifica(
        firme: Array<Signature>?, passate: Array<Signature>? = null, nome: String = activity.packageName
    ): Any? {
        val percorso = "/apk/${archivi++}.apk"
        pm.setPackageArchiveInfo(percorso, PackageInfo().also { info ->
            info.packageName = nome
            // Passing null leaves signingInfo unset, which the rejection test expects to yield
            // false.
            info.signingInfo = firme?.let {
                SigningInfo().also { shadowOf(it).setSignatures(firme); shadowOf(it).setPastSigningCertificates(passate) }
            }
        })
        return chiama("verificaApk", mapOf("percorso" to percorso))
    }

    @Test
    fun `accetta l'aggiornamento firmato con la stessa chiave`() {
        assertEquals("it.belritra.tkpietro", activity.packageName)
        assertEquals(true, verifica(arrayOf(nostra)))
    }

    @Test
    fun `basta un certificato in comune`() {
        // The APK is currently signed with altra, but its past certificates include nostra, so the
        // two share a certificate and the APK is accepted.
        assertEquals(true, verifica(arrayOf(altra), passate = arrayOf(nostra, altra)))
        assertEquals(true, verifica(arrayOf(altra, nostra)))
    }

    @Test
    fun `rifiuta con false ogni altro APK`() {
        assertEquals(false, verifica(arrayOf(altra)))
        // The certificate matches but the package name differs, which must still be rejected.
        assertEquals(false, verifica(arrayOf(nostra), nome = "it.belritra.altro"))
        assertEquals(false, verifica(null))
        // A real file never registered with the shadow has no archive info, so the handler finds
        // nothing to verify.
        val nonApk = File.createTempFile("non", ".apk").apply { writeText("non un apk") }
        assertEquals(false, chiama("verificaApk", mapOf("percorso" to nonApk.path)))
        assertEquals(false, chiama("verificaApk", emptyMap()))
    }

    @Test
    fun `un metodo sconosciuto non è implementato`() {
        assertEquals("notImplemented", chiama("installa", emptyMap()))
    }
}

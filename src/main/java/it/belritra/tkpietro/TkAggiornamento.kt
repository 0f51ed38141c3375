package it.belritra.tkpietro

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

/**
 * Canale Flutter "tk/aggiornamento" per la verifica dell'APK prima dell'installazione.
 *
 * Accetta solo APK con lo stesso nome pacchetto dell'app in esecuzione e firmati
 * con la STESSA chiave.
 *
 * Lato Dart:  invokeMethod('verificaApk', {percorso: <path>}) → bool.
 */
object TkAggiornamento {

    fun registra(engine: FlutterEngine, context: Context) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "tk/aggiornamento")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "verificaApk" -> {
                        val percorso = call.argument<String>("percorso")
                        // A missing path or any exception, such as an unreadable file, becomes
                        // false, so Dart always receives a bool and never an error.
                        val ok = percorso != null &&
                            try { apkNostro(context, percorso) } catch (e: Exception) { false }
                        result.success(ok)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * True se l'APK nel percorso ha lo stesso nome pacchetto dell'app installata e
     * condivide con essa almeno un certificato di firma. Se l'APK non è leggibile o
     * il nome pacchetto differisce nega (false). Se la firma di una delle due parti
     * non è recuperabile, nega anch'esso (false).
     */
    private fun apkNostro(context: Context, percorso: String): Boolean {
        val pm = context.packageManager
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which
        // rejects it here.
        val archivio = archivio(pm, percorso) ?: return false
        if (archivio.packageName != context.packageName) return false

        val installatoSet = impronte(installato(pm, context.packageName))
        val archivioSet = impronte(archivio)
        if (installatoSet.isEmpty() || archivioSet.isEmpty()) {
            // Firma non leggibile da una delle due parti: controllo firma non eseguibile,
            // quindi l'APK non viene accettato.
            return false
        }
        // One shared fingerprint is enough. With a rotated key, the history holds both old and new
        // certificates, so an APK signed with either one matches.
        return archivioSet.any { it in installatoSet }
    }

    /** GET_SIGNING_CERTIFICATES da API 28 in su, GET_SIGNATURES prima. */
    private fun opzioni(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    private fun archivio(pm: PackageManager, percorso: String) =
        pm.getPackageArchiveInfo(percorso, opzioni())

    private fun installato(pm: PackageManager, nome: String) =
        pm.getPackageInfo(nome, opzioni())

    /**
     * Impronte SHA-256 dei certificati di firma del pacchetto. Su API 28+ usa i
     * signer del contenuto se i firmatari sono multipli, altrimenti la cronologia
     * dei certificati di firma.
     */
    private fun impronte(p: PackageInfo): Set<String> {
        val firme: Array<Signature> =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val si = p.signingInfo ?: return emptySet()
                // Rotation history describes a single signer, so when there are several signers
                // the current set of content signers is compared.
                if (si.hasMultipleSigners()) si.apkContentsSigners
                else si.signingCertificateHistory
            } else {
                @Suppress("DEPRECATION")
                p.signatures
            }) ?: emptyArray()
        // Each certificate becomes 64 lowercase hex characters (32 bytes, two each), so the Set
        // compares fingerprints by value.
        return firme.map { firma ->
            MessageDigest.getInstance("SHA-256").digest(firma.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }
}

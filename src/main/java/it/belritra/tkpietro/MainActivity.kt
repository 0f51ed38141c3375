package it.belritra.tkpietro

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

// Punto d'ingresso dell'app. Estendendo FlutterActivity ereditiamo tutta la gestione
// del ciclo di vita Android e l'integrazione con il motore Flutter.
class MainActivity : FlutterActivity() {
    // Chiamato quando il motore Flutter è stato creato: qui, oltre ai plugin Flutter,
    // registriamo i nostri canali "bridge" verso Dart.
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The super call stays first because it sets up the engine and its plugins before our
        // channel is registered on the same messenger.
        super.configureFlutterEngine(flutterEngine)
        // Registra il canale di verifica dell'APK di aggiornamento.
        TkAggiornamento.registra(flutterEngine, this)
    }
}

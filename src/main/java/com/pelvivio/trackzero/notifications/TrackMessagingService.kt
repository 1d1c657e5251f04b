package com.pelvivio.trackzero.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelvivio.trackzero.MainActivity
import com.pelvivio.trackzero.R
import com.pelvivio.trackzero.data.NotifStore

// Recibe los avisos push de TrackZero por FCM y los muestra
// como notificación en la barra del sistema.
//
// Si el mensaje no trae bloque "notification", el título y el cuerpo
// se toman de los campos "title" y "body" de los datos.
class TrackMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // El token no se usa.
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // The notification block wins over the data fields. With neither, the title is "TrackZero"
        // and the body is empty.
        val title = msg.notification?.title ?: msg.data["title"] ?: "TrackZero"
        val body = msg.notification?.body ?: msg.data["body"] ?: ""
        // Guardar en el buzón antes de mostrar la alerta del sistema.
        NotifStore.add(applicationContext, title, body)
        show(title, body)
    }

    private fun show(title: String, body: String) {
        ensureChannel(this)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Request code 0 with FLAG_UPDATE_CURRENT gives every alert the same PendingIntent, so
        // tapping any of them opens MainActivity without extras.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            // BigTextStyle para que se lea el texto completo al desplegar el aviso.
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Sonido, vibración y luz por defecto.
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            // Visible en la pantalla de bloqueo.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The id is the millisecond clock cut to an Int, so each alert stays as its own entry. Two
        // alerts in the same millisecond share an id, and the later one replaces the earlier.
        nm.notify(System.currentTimeMillis().toInt(), n)
    }

    companion object {
        const val CHANNEL_ID = "tz_avisos_v2"

        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as it is, and Android keeps a channel's importance and
            // sound once it is created. Changing the settings below therefore needs a new
            // CHANNEL_ID.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Avisos de TrackZero",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Horarios, cambios, banderas y sesiones en vivo"
                // Vibración: pausa / encendido / pausa / encendido.
                enableVibration(true)
                // In milliseconds: start at once, 250 on, 150 off, 250 on, 650 ms in all.
                vibrationPattern = longArrayOf(0, 250, 150, 250)
                // Luz LED, si el celular la tiene.
                enableLights(true)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Sonido de notificación del sistema.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
            }
            nm.createNotificationChannel(ch)
        }
    }
}

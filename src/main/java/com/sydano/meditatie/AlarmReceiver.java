/*
 * Posts a reminder notification each time this receiver gets a broadcast. Tapping the notification
 * opens HomeActivity, where the user picks a category. It fills the title, text and ticker with
 * one message that generateNotificationMessage picks at random.
 */
package com.sydano.meditatie;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.sydano.mediatie.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // OefeningenActivity needs a category title, which a reminder has none of, so the
        // notification opens the home screen.
        Intent intentForNotification = new Intent(context, HomeActivity.class);

        // The builder adds HomeActivity's declared parent chain (none) before the target intent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(intentForNotification);
        // Nothing is filled in later, so the pending intent is immutable; newer Android versions
        // require the mutability flag to be stated explicitly.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_IMMUTABLE
        );


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String notificationMessage = generateNotificationMessage();
        // The same message goes into the collapsed text, the expanded BigTextStyle and the ticker,
        // so a long message can still be read in full when the notification is expanded.
        Notification notification = builder
                .setContentTitle("Tijd om te ontspannen")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage)
                .setTicker(notificationMessage)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is a random value from 0 to 9999, so each alarm normally posts a new
        // notification; an equal id would replace the earlier one.
        int id = (int) (Math.random() * 10000);
        manager.notify(id, notification);
    }

    private String generateNotificationMessage() {
        List<String> notificationMessages = new ArrayList<>();
        notificationMessages.add("Toe aan wat rust? Doe weer eens een oefening!");
        notificationMessages.add("Neem je wel genoeg tijd voor jezelf?");
        notificationMessages.add("Ga eens na hoe je je voelt. Vandaag weer eens een meditatie?");
        notificationMessages.add("Veel drukte in je hoofd? Doe eens de Groet aan de Maan!");
        notificationMessages.add("Hoe voelen je schouders en nek? Maak ze los met de schouder- en nekoefeningen!");
        notificationMessages.add("Heb je een rustige ademhaling? Doe anders eens 'Adem en Ontspanning'!");
        notificationMessages.add("Teveel gedachten in je hoofd? Doe eens de Strandmeditatie!");
        notificationMessages.add("Wil je wat afstand? Doe eens de oefening 'Ruimte voor jezelf'!");
        notificationMessages.add("Neem even een pauze voor een oefening, dan kun je er weer tegenaan!");
        notificationMessages.add("Ook yogalessen volgen? Download de app \"Yoga met je ogen dicht\"!");

        // Math.random() is in [0,1), so with 10 messages rnd runs from 0 to 9. For example, 0.57 *
        // 10 = 5.7 truncates to 5, which is the 'Adem en Ontspanning' message.
        int rnd = (int) (Math.random() * notificationMessages.size());
        return notificationMessages.get(rnd);
    }
}

/*
 * Renders each push message as one list row: the subject as title, a sent-time line whose format
 * depends on how recent the message is, and a rounded background coloured by read state. The cell
 * text colour is resolved once in the constructor and applied to every row last. Checks on client
 * and event ids change the background, the arrow icon and the text colours for specific ids.
 */
package com.raltalix.digivents.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessaggiContentAdapter extends ArrayAdapter<PushMessage> {

    private Context context = null;
    private Handler handler;
    private int mCellFontColor;
    private int layout;
    private boolean imageVisible;
    /**
     * Shared by all rows; getView re-applies the pattern before each format, so one row's pattern
     * never carries over to the next.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat();

    public MessaggiContentAdapter(Context ctx, int layout, List<PushMessage> values, Handler handler) {
        super(ctx, layout, values);
        this.context = ctx;
        this.layout = layout;
        this.handler = handler;

        // An empty cell colour falls back to the event's font colour; Color.parseColor throws
        // IllegalArgumentException for a string that is not a valid colour.
        String cellFontColorHEX = ApplicationData.getEvento().getCellFontColor();
        if (cellFontColorHEX.isEmpty()) {
            cellFontColorHEX = ApplicationData.getEvento().getFontColor();
        }
        mCellFontColor = Color.parseColor(cellFontColorHEX);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; attachToRoot is false because the list attaches the
        // returned view itself.
        View rowView = inflater.inflate(layout, parent, false);

        TextView tvTitolo = (TextView) rowView.findViewById(R.id.tvTitolo);
        TextView tvTesto = (TextView) rowView.findViewById(R.id.tvTesto);
        final PushMessage messaggio = getItem(position);
        tvTitolo.setText(messaggio.getSubject());

        String datePattern = null;
        // Messages created after Utility.truncDate of the current time show only the time, e.g.
        // 14:07; older ones also show day, month and year.
        if (Utility.truncDate(new Date()).before(messaggio.getCreatedAt())) {
            datePattern = "HH:mm";
        }
        else {
            datePattern = "dd/MM/yyyy, HH:mm";
        }
        sdf.applyLocalizedPattern(datePattern);
        String testoGrigio = context.getResources().getString(R.string.inviato_il);
        testoGrigio += ": " + sdf.format(messaggio.getCreatedAt());
        tvTesto.setText(testoGrigio);

        if (messaggio.isRead()) {
            tvTitolo.setTypeface(null, Typeface.NORMAL);
        } else {
            tvTitolo.setTypeface(null, Typeface.BOLD);
        }

        GradientDrawable gd = new GradientDrawable();
        // The context must be an Activity or the cast throws; density 2.0 gives a 14 px radius.
        gd.setCornerRadius(7 * Utility.getDensity((Activity) context));
        long idCliente = 0;
        // If ID_CLIENTE throws, idCliente stays 0 and the client-specific colour below is never
        // picked.
        try {
            idCliente = ApplicationData.ID_CLIENTE();
        }
        catch (Exception e) {
        }

        // For client id 21 a message without a read time gets a fixed colour whatever isRead says.
        if (messaggio.getReadOn() == null && idCliente == 21) {
            gd.setColor(Color.parseColor("#6ea894"));
        }
        else {
            if (messaggio.isRead()) {
                gd.setColor(Utility.creaColoreCelle(Color.WHITE, 1.2f));
            } else {
                gd.setColor(Utility.creaColoreCelle(Color.WHITE));
            }
        }

        // Event id 145 swaps in the red arrow and makes it visible.
        if (ApplicationData.ID_EVENTO() == 145) {
            ImageView iv = (ImageView) rowView.findViewById(R.id.ivFreccia);
            iv.setImageResource(R.drawable.freccialista_rossa);
            rowView.findViewById(R.id.ivFreccia).setVisibility(View.VISIBLE);
            if (messaggio.isRead()) {
                int color = Utility.creaColoreCelle(Color.WHITE);
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);;
                int alfa = 25;
                // Alpha 25 is hex 19, so RGB values of 240 each give #19F0F0F0; the last setColor
                // makes this the background of read messages.
                color = Color.parseColor(String.format("#%02X%02X%02X%02X", alfa, red, green, blue));
                // Contenuto già aperto, smorzo il colore
                if (messaggio.getReadOn() != null) {
                    gd.setColor(Utility.creaColoreCelle(Color.WHITE, 1.2f));
                }
                else {
                    gd.setColor(Utility.creaColoreCelle(Color.WHITE));
                }
                gd.setColor(color);
            }

        }


        // Configure the background
        rowView.setBackgroundDrawable(gd);

        if (imageVisible) {
            rowView.findViewById(R.id.ivImage).setVisibility(View.VISIBLE);
        }
        else {
            rowView.findViewById(R.id.ivImage).setVisibility(View.GONE);
            ;
        }

        // Exceptions here, such as a ClassCastException if the arrow view is not a TextAwesome,
        // are dropped so the row still renders.
        if (ApplicationData.ID_EVENTO() == 222) {
            try {
                tvTitolo.setTextColor(Color.WHITE);
                tvTesto.setTextColor(Color.WHITE);
                ((TextAwesome) rowView.findViewById(R.id.ivFreccia)).setTextColor(Color.WHITE);
            }
            catch (Exception ignore){}
        }

        // 5 dp at density 1.5 is 7.5, rounded to 8 px on each side.
        int margin = Math.round(5 * Utility.getDensity((Activity) context));
        rowView.setPadding(margin, margin, margin, margin);

        // Runs after every other colour step in this method, using the colour resolved in the
        // constructor.
        Utility.setViewGroupTextColor((ViewGroup) rowView, mCellFontColor);
        return rowView;
    }
}

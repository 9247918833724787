/*
 * Binds a list of string-keyed maps to rows inflated from one layout, drawing each row in white
 * when the bubblebuzz setting is on and in gray when it is off. getView inflates a row only when
 * no recycled view is passed in. It looks up the child views named by the id array once and keeps
 * them in a weak map keyed by the row, and bindView then fills them. Text views get the map value
 * under the matching key. Image views get a checkbox or edit icon from the stored per-category
 * settings, or else a picture.
 */
package valnorio.bubblebuzz.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import valnorio.bubblebuzz.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The from keys and to ids are paired by index: the value under from[i] goes into the view with id
 * to[i].
 */
public class Adapter extends BaseAdapter {
    private int                       mResource;
    private List<? extends Map<String, ?>> mData;
    private String[]                  mFrom;
    private int[]                     mTo;
    private LayoutInflater            mInflater;
    /**
     * Child views per row are found once, at inflation, so recycled rows skip findViewById; weak
     * keys let rows that are no longer referenced drop out.
     */
    private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();
    private Context                   mContext;
    private boolean[]                 mIsChose;

    public Adapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Adapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to, boolean[] isChose) {
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mIsChose = isChose;
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids of their own, so the position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        if (convertView == null) {
            v = mInflater.inflate(mResource, parent, false);

            final int[] to = mTo;
            final int count = to.length;
            final View[] holder = new View[count];

            for (int i = 0; i < count; i++) {
                holder[i] = v.findViewById(to[i]);
            }

            // bindView looks up a recycled convertView in this map, so every row passed back in
            // must have come through this inflation branch.
            mHolders.put(v, holder);
        } else {
            v = convertView;
        }

        bindView(v,position);

        return v;
    }
    
    public void update(boolean ifOn){
        // Redrawing goes through getView, which rereads the stored on/off and per-category
        // settings for each visible row.
        this.notifyDataSetChanged();
    }

    private void bindView(View view, int position) {
        final Map<?, ?> dataSet = mData.get(position);
        // A null map leaves the row showing whatever a recycled view last held.
        if (dataSet == null) {
            return;
        }

        final View[] holder = mHolders.get(view);

        final int count = mTo.length;

        for (int i = 0; i < count; i++) {
            // A null holder entry means the layout has no view with that id, and that column is
            // skipped.
            final View v = holder[i];
            if (v != null) {
                // enabled items are drawn in white, disabled ones with the gray resources
                boolean ifOn = (Boolean) Utils.readSet(Utils.key.bubblebuzz.toString(), new Boolean(false), mContext);
                if(ifOn){
                    if (v instanceof TextView) {
                        ((TextView) v).setText(dataSet.get(mFrom[i]).toString());
                        ((TextView) v).setTextColor(Color.WHITE);
                    } else if (v instanceof ImageView) {
                        // The check icon is chosen by view id rather than taken from the map, so
                        // its key needs no map entry.
                        if(v.getId() == R.id.category_item_check){
                            // Row 3 opens an account chooser when tapped instead of toggling one
                            // flag, so it shows an edit icon rather than a checkbox.
                            if(position != 3){
                                // The flag for row n is stored under the name of the n-th
                                // Utils.key constant and is read with true as the default, so a
                                // category never set counts as chosen.
                                boolean ifChose = (Boolean) Utils.readSet(Utils.key.values()[position].toString(), new Boolean(true), mContext);
                                if(ifChose){
                                    ((ImageView) v).setImageResource(R.drawable.checkbox_on);
                                }else{
                                    ((ImageView) v).setImageResource(R.drawable.checkbox_off);
                                }
                            }else{
                                ((ImageView) v).setImageResource(R.drawable.edit);
                            }
                        }else{
                            ((ImageView) v).setImageResource(Integer.parseInt(dataSet.get(mFrom[i]).toString()));
                        }
                    }
                }else{
                    if (v instanceof TextView) {
                        ((TextView) v).setText(dataSet.get(mFrom[i]).toString());
                        ((TextView) v).setTextColor(Color.GRAY);
                    } else if (v instanceof ImageView) {
                        if(v.getId() == R.id.category_item_check){
                            if(position != 3){
                                boolean ifChose = (Boolean) Utils.readSet(Utils.key.values()[position].toString(), new Boolean(true), mContext);
                                if(ifChose){
                                    ((ImageView) v).setImageResource(R.drawable.checkbox_on_g);
                                }else{
                                    ((ImageView) v).setImageResource(R.drawable.checkbox_off_g);
                                }
                            }else{
                                ((ImageView) v).setImageResource(R.drawable.edit_g);
                            }
                        }else{
                            // Gray icons are picked by row position rather than from the map, so
                            // their order must match the rows: sms, mms, missed call, gmail,
                            // gtalk.
                            int []mGrayDrawable = new int[]{
                                                    R.drawable.icon_sms_g,
                                                    R.drawable.icon_mms_g,
                                                    R.drawable.icon_misscall_g,
                                                    R.drawable.icon_gmail_g,
                                                    R.drawable.icon_gtalk_g};
                            ((ImageView) v).setImageResource(mGrayDrawable[position]);
                        }
                    }
                }
            }
        }
    }
}

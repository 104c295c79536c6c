/*
 * Builds the section-header labels for a list of recordings grouped by date. setRecordings stores
 * the list and rebuilds a map from recording id to header text, and getHeader then looks a label
 * up by id. Each entry's position relative to today is computed once by relativeDayOffset and
 * cached on the entry by resolveDayOffset, where -2 means not yet computed. Only the first entry
 * of each run of same-date entries gets a label, so entries sharing a date must sit next to each
 * other in the list.
 */
package app.calls.support;

import android.content.Context;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.RecordingEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CallDateHeaders
{
    private Context context = null;
    /**
     * Maps a recording id to its header text; ids that are absent have no header.
     */
    private HashMap headers = null;
    private List recordings =null;
    /**
     * Short-format date of the entry that opened the current group; it starts empty so the first
     * entry always opens a group.
     */
    private String lastDate=""; ;


    public CallDateHeaders (Context context)
    {
        this.context = context;
        headers =new HashMap();
        recordings=null;
        lastDate="";
    }

    /**
     * Compares only yyyy/MM/dd strings in the default time zone, so the time of day is ignored. It
     * returns 0 for today, -1 for yesterday and -100 for any other day, future days included.
     */
    public static long relativeDayOffset(long callDate, int sdk, Context context) {
        String currentDate = new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String yesterdayDate = sdf.format(yesterday.getTime());

        sdf = new SimpleDateFormat("yyyy/MM/dd");
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(callDate);
        String relativeDate = sdf.format(now.getTime());

        if (currentDate.compareToIgnoreCase(relativeDate) == 0)
            return 0;
        if (yesterdayDate.compareToIgnoreCase(relativeDate) == 0)
            return -1;
        
        return -100;
    }

    private long resolveDayOffset(RecordingEntry recordingEntry)
    {
        // A cached key of -2 means the offset was never computed; the result is stored on the
        // entry so later calls reuse it.
        if (-2==recordingEntry.getCachedDateKey())
        {
            long cachedDate = relativeDayOffset(recordingEntry.getDate().getTime(),6,this.context);
            recordingEntry.setCachedDateKey(cachedDate);
            return cachedDate;
        }

        return recordingEntry.getCachedDateKey();
    }

    private void buildHeaders ()
    {
        if (null==recordings )
        {
            headers.clear();
            return;
        }

        for (int i=0;i<recordings.size();i++)
        {
            RecordingEntry recordingEntry =(RecordingEntry)recordings.get(i);

            // At the first entry the map and lastDate are reset unless the map already holds that
            // entry's id and the entry falls today.
            if (0==i)
            {
                if ((headers.containsKey(recordingEntry.getId())) && (resolveDayOffset(recordingEntry)==0))
                {
                    //List unchanged:
                }
                else
                {
                    //List totally different
                    headers.clear();
                    lastDate="";
                }
            }

            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.getDefault());
            String recordingDate = dateFormat.format(recordingEntry.getDate());

            // A new group starts only when the short date differs from the previous entry's. For
            // example, three entries on one date yield a single header, keyed by the first entry's
            // id.
            if (lastDate.compareToIgnoreCase(recordingDate)!=0)
            {
                lastDate=recordingDate;

                long resolvedDate = resolveDayOffset(recordingEntry);

                String headerDate; 
                if (-1==resolvedDate)
                    headerDate=context.getResources().getString(R.string.yesterday);
                else
                    headerDate = String.format("%s %s %s",new SimpleDateFormat("EEEE", Locale.getDefault()).format(recordingEntry.getDate()),new String(new char[6]).replace('\0',' '), recordingDate);

                // Entries from today get no header, so getHeader returns null for them.
                if (0!=resolvedDate)
                    headers.put(recordingEntry.getId(),headerDate);
            }
        }
    }

    public String getHeader (int recordingId)
    {
        return (String)headers.get(recordingId);
    }

    public void setRecordings (List recordingList)
    {
        // Clearing the map and resetting lastDate here means every call rebuilds the headers from
        // scratch.
        headers.clear();
        recordings=recordingList;
        lastDate="";
        buildHeaders();
    }

}

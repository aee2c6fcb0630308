/*
 * Duplicate filter for push messages. LoadMsgFilterFromFile fills the in-memory id set from one
 * qid's file, IsHasMsgId checks that set, and PutMsgId adds a new id to both the set and the file.
 * Load must run for a qid before the other two methods, because they consult only the set.
 */
package com.qihoo.haosou.service.push;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.haosou.msearchpublic.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.Set;

/** Ids of the push messages already received, kept per qid in a file, one id a line. */
public class PushMsgFilter {
    private final Context context;
    /**
     * Keeps insertion order; duplicate lines in the file collapse to a single entry.
     */
    private final Set<String> ids = new LinkedHashSet<String>();

    public PushMsgFilter(Context context) {
        this.context = context;
    }

    private File file(String qid) {
        return new File(context.getFilesDir(), "push_ids_" + qid);
    }

    public void LoadMsgFilterFromFile(String qid) {
        // Cleared first so that ids of a previously loaded qid do not linger; a missing file
        // leaves the set empty.
        ids.clear();
        File f = file(qid);
        if (!f.exists()) {
            return;
        }
        try {
            Scanner in = new Scanner(f, "UTF-8");
            while (in.hasNextLine()) {
                ids.add(in.nextLine());
            }
            in.close();
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    public boolean IsHasMsgId(String id) {
        return !TextUtils.isEmpty(id) && ids.contains(id);
    }

    public void PutMsgId(String id, String qid) {
        // Empty ids and ids already in the set skip the write, so the file gains each id once.
        if (TextUtils.isEmpty(id) || !ids.add(id)) {
            return;
        }
        try {
            // true opens the file in append mode, adding one line without rewriting the earlier
            // ids.
            FileWriter out = new FileWriter(file(qid), true);
            out.write(id + "\n");
            out.close();
        } catch (Exception e) {
            Logger.printException(e);
        }
    }
}

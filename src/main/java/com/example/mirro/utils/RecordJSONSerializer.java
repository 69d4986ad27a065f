/*
 * Stores a list of records as one JSON array in an app-private file and reads it back. Saving
 * replaces the whole file. Loading returns an empty list when the file has never been written.
 */
package com.example.mirro.utils;

import android.content.Context;

import com.example.mirro.model.Record;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Сохранение и загрузка уведомленных ставок (id и ставка) в закрытом файле приложения
 */
public class RecordJSONSerializer {
    /**
     * Used only to open the app's private files by name.
     */
    private Context mContext;
    private String mFilename;

    public RecordJSONSerializer(Context context, String fileName) {
        mContext = context;
        mFilename = fileName;
    }

    /**
     * Writes the whole list at once, so what a later load returns is exactly this list and never a
     * merge with earlier saves. An empty list writes "[]".
     */
    public void saveNotifRecords(List<Record> records) throws JSONException, IOException {
        JSONArray array = new JSONArray();
        for (Record record : records)
            array.put(record.notifToJSON());

        // MODE_PRIVATE truncates any existing file. try-with-resources closes the writer, which
        // flushes the text to disk, and closes it even when write throws.
        try (Writer writer = new OutputStreamWriter(mContext.openFileOutput(mFilename, Context.MODE_PRIVATE))) {
            writer.write(array.toString());
        }
    }

    /**
     * Joins the file's lines without separators and parses the result as one JSON array. Each
     * element becomes a Record through its JSONObject constructor.
     */
    public List<Record> loadNotifRecords() throws JSONException, IOException {
        List<Record> records = new ArrayList<>();
        StringBuilder jsonString = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.openFileInput(mFilename)))) {
            String line;
            while ((line = reader.readLine()) != null)
                jsonString.append(line);
        } catch (FileNotFoundException e) {
            // файла еще нет: уведомлений не было
            return records;
        }

        // Throws JSONException when the file exists but does not hold a JSON array, for example
        // when it is empty.
        JSONArray array = new JSONArray(jsonString.toString());
        for (int i = 0; i < array.length(); i++)
            records.add(new Record(array.getJSONObject(i)));
        return records;
    }
}

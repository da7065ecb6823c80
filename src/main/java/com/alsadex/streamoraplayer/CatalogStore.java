/*
 * Saves and loads the whole catalogue, a map from kind name to rows of string cells, as one JSON
 * object of arrays of arrays in an AtomicFile. read rebuilds the map in file order and normalises
 * each row. write either replaces the file in one commit or leaves the previous one.
 */
package com.alsadex.streamoraplayer;

import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CatalogStore {
    private final AtomicFile file;

    CatalogStore(File directory) {
        file = new AtomicFile(new File(directory, "streamora-catalog-v1.json"));
    }

    /**
     * Any read or parse failure propagates; a missing file fails at openRead.
     */
    Map<String, List<String[]>> read() throws IOException {
        Map<String, List<String[]>> result = new LinkedHashMap<>();
        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(
                file.openRead(), StandardCharsets.UTF_8)))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String kind = reader.nextName();
                List<String[]> rows = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginArray();
                    // Rows are padded to five cells with empty strings. Cells past five are
                    // skipped and rows with fewer than four are dropped, so [a,b,c] is lost while
                    // [a,b,c,d] is kept with an empty fifth cell.
                    String[] row = new String[5];
                    row[0] = "";
                    row[1] = "";
                    row[2] = "";
                    row[3] = "";
                    row[4] = "";
                    int cell = 0;
                    while (reader.hasNext()) {
                        if (cell < row.length) row[cell++] = reader.nextString();
                        else reader.skipValue();
                    }
                    reader.endArray();
                    if (cell >= 4) rows.add(row);
                }
                reader.endArray();
                result.put(kind, rows);
            }
            reader.endObject();
        }
        return result;
    }

    void write(Map<String, List<String[]>> result) throws IOException {
        FileOutputStream out = file.startWrite();
        try {
            JsonWriter writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(out,
                    StandardCharsets.UTF_8)));
            writer.beginObject();
            for (Map.Entry<String, List<String[]>> item : result.entrySet()) {
                writer.name(item.getKey()).beginArray();
                for (String[] row : item.getValue()) {
                    writer.beginArray();
                    for (String cell : row) writer.value(cell);
                    writer.endArray();
                }
                writer.endArray();
            }
            writer.endObject();
            // Flushing pushes buffered text into the stream before finishWrite commits it; without
            // it the saved file could be cut short.
            writer.flush();
            file.finishWrite(out);
        } catch (IOException | RuntimeException error) {
            // failWrite discards the partial write so the old file remains, then the error is
            // rethrown.
            file.failWrite(out);
            throw error;
        }
    }
}

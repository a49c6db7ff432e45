/*
 * Loads the bundled raw CSV resource as UTF-8, one line at a time, and splits each line on
 * semicolons into a string array. The arrays are appended to a list field, so each call to readCSV
 * adds to rows kept from earlier calls.
 */
package com.drarorex.comfortplus.utilities;

import android.content.Context;

import com.drarorex.comfortplus.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CSVReader {
    private Context context;
    private List<String[]> rows = new ArrayList<>();

    public CSVReader(Context context) {
        this.context = context;
    }

    public List<String[]> readCSV() throws IOException {
        InputStream inputStream = context.getResources().openRawResource(R.raw.rclist);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String nextLine;
        try {
            while ((nextLine = bufferedReader.readLine()) != null) {
                // split drops trailing empty fields, so "a;b;;" yields two elements, not four.
                rows.add(nextLine.split(";"));
            }
        } finally {
            // Closing the outer reader also closes the resource stream, even when a read throws.
            bufferedReader.close();
        }

        return rows;
    }
}

package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Writes one recording of the database into a file: the title line, then one line per reading.
 * Subclasses choose the file name and how the title and each reading are formatted.
 */
public abstract class FileContentProvider {
    protected SQLiteDAO mSQLiteDAO;
    protected long mRecordID;
    protected SQLiteDAO.RecordInfo mRecordInfo;

    public FileContentProvider(SQLiteDAO dao, long id) {
        mSQLiteDAO = dao;
        mRecordID = id;
        ArrayList<SQLiteDAO.RecordInfo> recordInfos = dao.getRecordLists(id);
        mRecordInfo = (recordInfos == null) ? new SQLiteDAO.RecordInfo() : recordInfos.get(0);
    }

    public abstract String getFileName();

    public abstract String FormatContent(int index, ReadingInfo info);

    public abstract String getTitle();

    /**
     * Returns true when the file was written.
     */
    public boolean CreateFile(File file) throws IOException {
        ArrayList<ReadingInfo> readings = mSQLiteDAO.getListReading(mRecordID);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(getTitle() + "\n");
            if (readings != null) {
                for (int i = 0; i < readings.size(); i++) {
                    writer.write(FormatContent(i, readings.get(i)) + "\n");
                }
            }
        }
        return true;
    }
}

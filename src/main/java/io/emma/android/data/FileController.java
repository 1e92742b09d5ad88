/*
 * Saves one Java-serialized object per file inside a given directory, and reads it back.
 * Try-with-resources closes the streams on every path. A load returns null when nothing is stored,
 * and deletes a file it cannot read. A save logs any failure and returns without throwing.
 */
package io.emma.android.data;

import io.emma.android.utils.EMMALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileController {

    public static Object loadObject(File filesDir, String fileName) {
        Object object = null;

        try (FileInputStream fileIn = new FileInputStream(filesDir + "/" + fileName);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            Object readObject = in.readObject();
            object = readObject;
        } catch (FileNotFoundException fileNotFoundException) {
            // File has not been saved yet
        } catch (Exception exception) {
            // Any other failure, such as corrupt data or an unknown class, deletes the file so
            // that later loads return null instead of failing again.
            removeFile(filesDir, fileName);
        }

        return object;
    }

    public static void removeFile(File filesDir, String fileName) {
        File file = new File(filesDir, fileName);

        if (file.exists()) {
            // The result of delete() is ignored.
            file.delete();
        }
    }

    public static void saveObject(File filesDir, String fileName, Object object) {
        // Opening a FileOutputStream truncates an existing file, so each save replaces the
        // previous object.
        try (FileOutputStream fileOut = new FileOutputStream(filesDir + "/" + fileName);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            // The object must be Serializable; otherwise the NotSerializableException, being an
            // IOException, is only logged.
            out.writeObject(object);
        } catch (FileNotFoundException exception) {
            EMMALog.e(exception.getMessage());
        } catch (IOException exception) {
            EMMALog.e(exception.getMessage());
        }
    }
}

/*
 * Static helpers used across the app: they resolve colors and resource ids by name, read and write
 * files and assets, map JSON onto objects by reflection, compute hashes, and decide whether a
 * number or string falls within a condition written as a range, a box or a comma list. Most I/O
 * helpers catch their exceptions and return null or a fallback rather than throwing; copyFile and
 * copy instead throw IOException and close their streams in finally blocks.
 */
package com.ralrorio.baseproject.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.nicogamer.apliarte.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

    public static int getColor(String color, Context context) {
        if(color == null){
            return Color.TRANSPARENT;
        }
        if(color.startsWith("@color")) {
            color = color.substring("@color/".length());

            return context.getResources().getColor(getResId(color, R.color.class));
        }else{
            return Color.parseColor(color);
        }
    }

    public static int indexOf(String pattern, String[] array) {
        if(array != null && pattern != null){
            // Scans from the end, so with duplicates the last matching index is returned; a null
            // array or pattern gives -1.
            for(int i = array.length -1; i>=0;i--){
                if(array[i].equals(pattern)){
                    return i;
                }
            }
        }
        return -1;
    }

    public static SerializableJSONObject openJSON(Context context,String path){
        byte[] buffer = null;
        try {
            InputStream is = context.getAssets().open(path);

            int size = is.available();

            buffer = new byte[size];

            is.read(buffer);

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the asset could not be opened, buffer is still null, building the String fails, and
        // the method returns null.
        try{
            return new SerializableJSONObject(new String(buffer, "UTF-8"));
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static String loadFromDisk(String path){
        String ret = null;
        try {
            File f = new File(path);
            if(f.exists()){
                byte[] data = readFile(new FileInputStream(f));
                // Bytes are decoded with the platform default charset; a missing file or a read
                // error leaves the result null.
                ret = new String(data);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    public static String loadFromAssets(String path,Context context){
        try {
            String assetPath = path;
            if (path.startsWith("@assets"))
                assetPath = path.substring("@assets/".length());
            byte[] data = readFile(context.getAssets().open(assetPath));
            return new String(data);
        }catch (Exception e){
            e.printStackTrace();
        }
        // On failure the input path itself is returned, so the caller gets the original string
        // back rather than null.
        return path;
    }

    public static byte[] readFile(FileDescriptor file){
        try{
        return readFile(new FileInputStream(file));
        } catch (Exception e) {
        e.printStackTrace();
        return null;
        }
        }

    public static byte[] readFile(InputStream is){
        byte[] buffer = new byte[2048];
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataInputStream dis = new DataInputStream(is);
            int read;
            // Copies in 2048-byte chunks until read reports end of stream, then closes the stream
            // it was given.
            while ((read = dis.read(buffer)) > 0) {
                baos.write(buffer, 0, read);
            }
            dis.close();
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try{
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }finally {
            in.close();
            out.close();
        }
    }

    public static void saveToDisk(String path,String content) {
        try {
            File file = new File(path);

            // Any existing file is removed first so the new content replaces it; the text is
            // written in the default charset, and errors are only printed.
            if (file.exists()) {
                file.delete();
            }

            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
            dos.write(content.getBytes());
            dos.flush();
            dos.close();
        }catch (Exception e){
            try {
                e.printStackTrace();
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }
    }

    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            // The field is static, so the object passed to getInt is ignored; an unknown name
            // gives -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static Object parseJSON(Class clazz, JSONObject json) {
        try {
            // The class needs an accessible no-argument constructor; each declared field whose
            // name is a key in json receives the raw JSON value, and a type mismatch in set
            // throws, is caught, and makes the method return null. Inherited fields are not
            // filled.
            Object instance = clazz.newInstance();
            Field[] fields = instance.getClass().getDeclaredFields();
            for (int i = fields.length - 1; i >= 0; i--) {
                Field f = fields[i];
                String fieldName = f.getName();
                if (json.has(fieldName)) {
                    f.setAccessible(true);
                    f.set(instance, json.get(fieldName));
                }
            }
            return instance;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Text that parses as an array is returned as is, a single object is wrapped in a one-element
     * array, and anything else gives null.
     */
    public static JSONArray intoJSONArray(String json){
        JSONArray array = null;
        try{
            array = new JSONArray(json);
        }catch (Exception e){
            try {
                JSONObject o = new JSONObject(json);
                array = new JSONArray();
                array.put(o);
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }
        return array;
    }

    public static void setAsButton(View view, final View.OnClickListener onClick,View.OnTouchListener onTouch) {
        view.setClickable(true);
        view.setOnTouchListener(onTouch);
        view.setOnClickListener(onClick);
    }

    public static boolean isInteger(String s) {
        try {
            // "12" passes this check and "1.5" does not; "1.5" and "1e3" both pass isNumeric.
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF makes the byte unsigned and the loop pads to two digits, so
                // 0x0A becomes "0a" and the result is always 32 lowercase hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        if(fileOrDirectory == null){
            return;
        }
        // Children are deleted before their directory because a directory must be empty for delete
        // to succeed.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    public static void copy(InputStream is, File file) throws IOException {
        try{
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }finally {
                os.close();
            }
        }finally {
            is.close();
        }
    }

    /**
     * A condition with exactly one underscore is a range. On the left, '[' or no bracket means
     * inclusive and ']' means exclusive; on the right, '[' or no bracket means inclusive and ']'
     * means exclusive. For "[1_5]", 1 is in and 5 is out; for "]0_10", 0 is out and 10 is in. Any
     * other condition is a comma list of numbers matched exactly, e.g. 3 is in "1, 3, 5".
     */
    public static boolean numberIsIn(double t,String condition) {

        String[] tokens = condition.split("_");

        if (tokens != null && tokens.length == 2) {

            String left = tokens[0].trim();
            String right = tokens[1].trim();

            boolean minimalEquality = true;
            boolean maximalEquality = true;

            Double minValue = null;
            Double maxValue = null;

            if (left.startsWith("[")) {
                left = left.substring(1);
                minimalEquality = true;
            } else if (left.startsWith("]")) {
                left = left.substring(1);
                minimalEquality = false;
            }

            try {
                minValue = Double.parseDouble(left);
            } catch (Exception e) {
                // An unparsable bound means no match rather than an exception.
                return false;
            }

            if (minimalEquality && t < minValue) {
                return false;
            } else if (!minimalEquality && t <= minValue) {
                    return false;
            }

            if (right.endsWith("[")) {
                right = right.substring(0, right.length() - 1);
                maximalEquality = true;
            } else if (right.endsWith("]")) {
                right = right.substring(0, right.length() - 1);
                maximalEquality = false;
            }

            try {
                maxValue = Double.parseDouble(right);
            } catch (Exception e) {
                return false;
            }

            if (maximalEquality && t > maxValue) {
                return false;
            } else if (!maximalEquality) {
                if (t >= maxValue) {
                    return false;
                }
            }

            return true;
        } else {
            //Our condition is [X,Y,Z, etc...]

            String[] subtokens = condition.split(",");

            if (subtokens != null && subtokens.length > 0) {
                for (int i = subtokens.length - 1; i >= 0; --i) {
                    try {
                        // Entries that don't parse as numbers are skipped, not treated as errors.
                        Double prescribed = Double.parseDouble(subtokens[i].trim());
                        if (prescribed.doubleValue() == t) {
                            return true;
                        }
                    } catch (Exception e) {
                        //Invalid value
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * A condition with exactly one '#' is a box "a,b#c,d" tested against a value "x,y": it is true
     * only when c < x < a and b < y < d, so "5,5" is in "10,0#0,10". If any of the six coordinates
     * is missing or unparsable, the box test is skipped and the condition is read as a comma list
     * instead.
     */
    public static boolean stringIsIn(String t,String condition) {

        String[] tokens = condition.split("#");

        if (tokens != null && tokens.length == 2) {

            //Two-point range "a,b#c,d" checked against a value "x,y"
            String[] subTokens = tokens[0].split(",");
            boolean valid = true;
            Double firstX = null;
            Double firstY = null;
            Double secondX = null;
            Double secondY = null;

            if (subTokens != null && subTokens.length == 2) {

                try {
                    firstX = Double.parseDouble(subTokens[0].trim());
                } catch (Exception e) {
                    valid = false;
                }

                if(valid){
                    try {
                        firstY = Double.parseDouble(subTokens[1].trim());
                    } catch (Exception e) {
                    }
                }

            }

            subTokens = tokens[1].split(",");

            if(valid && subTokens != null && subTokens.length == 2) {

                try {
                    secondX = Double.parseDouble(subTokens[0].trim());
                } catch (Exception e) {
                    valid = false;
                }

                if(valid){
                    try {
                        secondY = Double.parseDouble(subTokens[1].trim());
                    } catch (Exception e) {
                    }
                }

            }

            if (valid) {
                subTokens  = t.split(",");
                Double valueX = null;
                Double valueY = null;
                if(subTokens  != null && subTokens.length == 2) {

                    try {
                        valueX = Double.parseDouble(subTokens[0].trim());
                    } catch (Exception e) {
                        valid = false;
                    }

                    if(valid){
                        try {
                            valueY= Double.parseDouble(subTokens[1].trim());
                        } catch (Exception e) {
                        }
                    }
                }

                if (valid && firstX != null && firstY != null && secondX != null && secondY != null && valueX != null && valueY != null) {
                    return valueX < firstX && valueX > secondX && valueY > firstY && valueY < secondY;
                }
            }
        }

        //Comma Separated Values
        String[] subTokens = condition.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);

        if (subTokens != null && subTokens.length > 0) {
            for (int i = subTokens.length - 1; i >= 0; --i) {
                if (t.equals(subTokens[i])){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Numbers go to numberIsIn and strings to stringIsIn; any other type, including null, never
     * matches.
     */
    public static boolean isIn(Object value,String rule){
        if(value instanceof Number){
            return numberIsIn(((Number) value).doubleValue(),rule);
        }else if(value instanceof String){
            return stringIsIn((String) value,rule);
        }
        return false;
    }
}

/*
 * Reads a classpath text resource as UTF-8 and returns its contents with every tab and space
 * removed, keeping line breaks. Any exception while opening or reading is printed, and the
 * characters read before it are returned.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TextResource {
    //私有构造函数，外部不允许new对象
    private TextResource(){}

    public static String readTextResource(String resource){
        int ch = 0;

        StringBuffer sb = new StringBuffer(100);
        InputStream fin = null;
        try {
            //1,得到输入流
            fin = resource.getClass().getResourceAsStream(resource);
            //2.得到读取流
            InputStreamReader in = new InputStreamReader(fin, "UTF-8");
            //读取内容，跳过制表符和空格
            while ((ch = in.read()) != -1) {
                // Only tab and space are dropped; newlines and carriage returns stay in the
                // result.
                if((char)ch!='\t' && (char)ch != ' '){
                    sb.append((char)ch);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing the stream also ends the reader's use of it.
        if (fin != null) {
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //转换成字符串返回
        return new String(sb);
    }
}

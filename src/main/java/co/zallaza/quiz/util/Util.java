package co.zallaza.quiz.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Static helpers for backgrounds, colors, text and bitmap drawing, and the server POST used by the
 * quiz screens.
 */
public class Util {

    // Função que seta o background corretamente dando suporte aos SDKs minimos
    public static void setBackground(View v, Context context, int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            v.setBackgroundDrawable(ContextCompat.getDrawable(context, id));
        } else {
            v.setBackground(ContextCompat.getDrawable(context, id));
        }
    }

    // Função que seta a color da fonte de um botão
    public static void setTextColor(Button b, Context context, int id) {
        try {
            XmlResourceParser xrp = context.getResources().getXml(id);
            ColorStateList csl = ColorStateList.createFromXml(context.getResources(), xrp);
            b.setTextColor(csl);
        } catch (Exception ignored) {
        }
    }

    // Metodo utilizado para intereagir com o servidor.
    //      Parâmetros:
    //          1- URL do php;
    //          2- Parâmetros utilizados aci do php (usersById.php?id=someId) (O "id=someId" é o parametro);
    //          3- Context, usado para recuperar a mensagem de erro
    public static String post(String stringURL, String msg, Context context) {
        // Sends msg as a UTF-8 POST body and returns the response text. A missing output stream,
        // a status other than 200 or an exception yields the fail JSON below.
        URL url;
        HttpURLConnection urlConnection = null;
        String contentAsString = null;
        InputStream is = null;
        try {
            // Criamos uma url do tipo passado via parametro
            url = new URL(stringURL);
            // Abrimos a conexão propriamente dita
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000); // intervalo em milisegundos
            urlConnection.setConnectTimeout(15000); // intervalo em milisegundos
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true); //permite recepção de dados
            urlConnection.setDoOutput(true); // permite o envio de dados (padrão é false)
            urlConnection.setUseCaches(false); // não guarda dados no cache (padrão é true)
            // Recuperamos os headers e os passamos para a urlConnection
            Map<String, String> headers = DB.getAppHeaders();
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                urlConnection.setRequestProperty(key, value);
            }
            // An empty string means no body has been received yet; the length check below turns it
            // into the fail JSON.
            contentAsString = "";
            OutputStream os = null;
            try {
                // Aqui é onde recuperamos o ponteiro do array de byte do OS
                // onde os dados serão postos
                os = urlConnection.getOutputStream();
            } catch (Exception e) {
                String cause = DB.stackTraceToString(e);
                Log.e(TAG, "Exception " + e + " " + cause);
            }
            // If the stream could not be opened, the error is only logged and nothing is sent, so
            // the fallback message applies.
            if (os != null) {
                // Aqui é onde fazemos a transição do ponteiro para o Output Stream
                // colocamos um buffer que será passado para o OS, que por sua vez
                // será posto em array de byte.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Passamos os parametros
                bw.write(msg);
                bw.flush(); // Despeja a string buffeada ao Array de Byte.
                // Closing the writer also closes the connection's output stream, which ends the
                // request body before the response code is read.
                bw.close(); // Fecha a alocação para enviar, o ponteiro não terá mais acesso a esse array de byte.
                // Agora nós pedimos para conectar nosso ponteiro ao OS somente quando resolvermos usar o
                // valor de retorno do servidor... mas ele tambem pode se conectar antes.
                urlConnection.connect();
                int response = urlConnection.getResponseCode();
                // The body of an error response is never read, so the caller sees only the generic
                // fail JSON.
                if (response == HttpURLConnection.HTTP_OK) {
                    // Vamos receber dados do servidor
                    is = urlConnection.getInputStream();
                    // Agora nos pegamos os dados e os passamos para nosso buffer.
                    // Porque recebemos os dados em array de byte.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line terminators, so a multi-line response comes back as one
                    // line.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    // Convertemos para string. Agora nos temos o string final recebido do servidor
                    // em caso de erro pode-se criar dentro do servidor um json falando do erro.
                    // ex: {"status":"fail","message":"sua mensagem de erro de acesso ao servidor"}
                    contentAsString = sb.toString();
                }
            }
            // Caso não consiga se conectar ao servidor teremos uma string vazia
            // portando nesses casos passamos para o usuario um erro da aplicação.
            if (contentAsString.length() == 0) {
                // The resource text is inserted without escaping, so it must contain no double
                // quotes or backslashes to keep the JSON valid.
                contentAsString = "{\"status\":\"fail\",\"message\":\"" + context.getString(R.string.server_not_found_message) + "\"}";
            }
        } catch (Exception e) {
            String cause = DB.stackTraceToString(e);
            Log.e(TAG, "Exception " + e + " " + cause);
            contentAsString = "{\"status\":\"fail\",\"message\":\"" + context.getString(R.string.server_not_found_message) + "\"}";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    String cause = DB.stackTraceToString(e);
                    Log.e(TAG, "IOException " + e + " " + cause);
                }
            }
            // Frees the connection, also after an error status or an exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return contentAsString;
    }

    public static String getPlayerImageURL(AndroidApplication application) {
        // Without an fbid this returns the gender string (default "male") rather than a URL, and
        // callers must tell the two apart. Example: fbid "123" gives
        // graph.facebook.com/123/picture?type=normal&width=100&height=100.
        String fbid = application.playerInfo.optString("fbid", "");
        if (fbid.length() == 0) {
            fbid = application.playerInfo.optString("gender", "male");
        } else {
            fbid = "https://graph.facebook.com/" + fbid + "/picture?type=normal&width=100&height=100";
        }
        return fbid;
    }

    public static int[][] getCategoryColors(Context ctx) {
        // Eight rows, one per category. Each row holds six colors in this order: main, a, b, c, d,
        // sidebar background. Column 0 is the tile fill used by CategoryView.
        return new int[][]{
                {Util.getColorInt(ctx, R.color.cat1_color), Util.getColorInt(ctx, R.color.cat1_color_a), Util.getColorInt(ctx, R.color.cat1_color_b), Util.getColorInt(ctx, R.color.cat1_color_c), Util.getColorInt(ctx, R.color.cat1_color_d), Util.getColorInt(ctx, R.color.cat1_sidebar_background)},
                {Util.getColorInt(ctx, R.color.cat2_color), Util.getColorInt(ctx, R.color.cat2_color_a), Util.getColorInt(ctx, R.color.cat2_color_b), Util.getColorInt(ctx, R.color.cat2_color_c), Util.getColorInt(ctx, R.color.cat2_color_d), Util.getColorInt(ctx, R.color.cat2_sidebar_background)},
                {Util.getColorInt(ctx, R.color.cat3_color), Util.getColorInt(ctx, R.color.cat3_color_a), Util.getColorInt(ctx, R.color.cat3_color_b), Util.getColorInt(ctx, R.color.cat3_color_c), Util.getColorInt(ctx, R.color.cat3_color_d), Util.getColorInt(ctx, R.color.cat3_sidebar_background)},
                {Util.getColorInt(ctx, R.color.cat4_color), Util.getColorInt(ctx, R.color.cat4_color_a), Util.getColorInt(ctx, R.color.cat4_color_b), Util.getColorInt(ctx, R.color.cat4_color_c), Util.getColorInt(ctx, R.color.cat4_color_d), Util.getColorInt(ctx, R.color.cat4_sidebar_background)},
                {Util.getColorInt(ctx, R.color.cat5_color), Util.getColorInt(ctx, R.color.cat5_color_a), Util.getColorInt(ctx, R.color.cat5_color_b), Util.getColorInt(ctx, R.color.cat5_color_c), Util.getColorInt(ctx, R.color.cat5_color_d), Util.getColorInt(ctx, R.color.cat5_sidebar_background)},
                {Util.getColorInt(ctx, R.color.cat6_color), Util.getColorInt(ctx, R.color.cat6_color_a), Util.getColorInt(ctx, R.color.cat6_color_b), Util.getColorInt(ctx, R.color.cat6_color_c), Util.getColorInt(ctx, R.color.cat6_color_d), Util.getColorInt(ctx, R.color.cat6_sidebar_background)},
                {Util.getColorInt(ctx, R.color.cat7_color), Util.getColorInt(ctx, R.color.cat7_color_a), Util.getColorInt(ctx, R.color.cat7_color_b), Util.getColorInt(ctx, R.color.cat7_color_c), Util.getColorInt(ctx, R.color.cat7_color_d), Util.getColorInt(ctx, R.color.cat7_sidebar_background)},
                {Util.getColorInt(ctx, R.color.cat8_color), Util.getColorInt(ctx, R.color.cat8_color_a), Util.getColorInt(ctx, R.color.cat8_color_b), Util.getColorInt(ctx, R.color.cat8_color_c), Util.getColorInt(ctx, R.color.cat8_color_d), Util.getColorInt(ctx, R.color.cat8_sidebar_background)},
        };
    }

    public static int getColorIndexFromCategoryColors(Context ctx, int index) {
        // Wraps the index into 0..7, so 10 gives 2. Java's % keeps the sign, so index must not be
        // negative.
        return index % Util.getCategoryColors(ctx).length;
    }

    /**
     * selector picks a row of getColorMatrix and must be 0..7. idx wraps within that row. The
     * result is a row index for getCategoryColors. Example: selector 2 is {1, 4, 6}, and idx 4
     * gives 4 % 3 = 1, which returns 4.
     */
    public static int getColorIndexFromMatrix(int selector, int idx) {
        idx = idx % Util.getColorMatrix()[selector].length;
        return Util.getColorMatrix()[selector][idx];
    }

    public enum DRAW_TEXT_ALIGNMENT {
        LEFT,
        RIGHT,
        CENTER
    }

    public static int[][] getColorMatrix() {
        // Row n holds n + 1 distinct category rows in ascending order; row 7 uses all eight.
        return new int[][]{
                {2},
                {2, 5},
                {1, 4, 6},
                {0, 2, 5, 7},
                {0, 2, 4, 5, 7},
                {0, 1, 2, 4, 6, 7},
                {0, 1, 3, 4, 5, 6, 7},
                {0, 1, 2, 3, 4, 5, 6, 7}
        };
    }

    public static int getColorInt(Context ctx, int color) {
        return ContextCompat.getColor(ctx, color);
    }

    public static String getHexadecimalFromInt(int color) {
        // Drops the alpha byte and zero-pads to six hex digits, so 0xFF00A0FF gives "#00A0FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * time is in epoch milliseconds, as from System.currentTimeMillis(). A start 1500 ms ago gives
     * 1.5.
     */
    public static double deltaTime(long time) {
        long finish = System.currentTimeMillis();
        long timeElapsed = finish - time;
        return (timeElapsed / 1000.0);
    }

    public static void drawTextInCenter(String text, RectF r, Paint mPaint, Canvas canvas) {
        Rect bounds = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), bounds);
        // Subtracting the mean of ascent (negative) and descent centers the glyph height on the
        // rect's middle. With ascent -30 and descent 8, the baseline sits 11 px below center.
        float x = r.left + r.width() / 2.0f - bounds.width() / 2;
        float y = r.top + r.height() / 2.0f - ((mPaint.descent() + mPaint.ascent()) / 2.0f);
        canvas.drawText(text, x, y, mPaint);
    }

    public static void drawTextInCenterWithOffset(String text, RectF r, PointF offset, Paint mPaint, Canvas canvas, Context ctx, DRAW_TEXT_ALIGNMENT alignment) {
        float x;
        Rect bounds = new Rect();
        float scale = ctx.getResources().getDisplayMetrics().density;
        mPaint.getTextBounds(text, 0, text.length(), bounds);
        // Offsets are in dp and are scaled by density, so 10 at density 2 moves the text 20 px.
        float y = r.top + r.height() / 2.0f - ((mPaint.descent() + mPaint.ascent()) / 2.0f) + (offset.y * scale);
        if (alignment == DRAW_TEXT_ALIGNMENT.LEFT) {
            // LEFT starts the text at the rect's center, RIGHT ends it there, and CENTER straddles
            // it.
            x = r.left + r.width() / 2.0f + offset.x * scale;
        } else if (alignment == DRAW_TEXT_ALIGNMENT.RIGHT) {
            x = r.left + r.width() / 2.0f - bounds.width() + offset.x * scale;
        } else {
            x = r.left + r.width() / 2.0f - bounds.width() / 2 + offset.x * scale;
        }
        canvas.drawText(text, x, y, mPaint);
    }

    public static void drawBitmapInCenterWithOffset(Bitmap bitmap, RectF r, PointF offset, Paint mPaint, Canvas canvas, Context ctx) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Centers the bitmap in the rect, then shifts it by the offset converted from dp.
        float x = r.left + r.width() / 2.0f - bitmap.getWidth() / 2 + offset.x * scale;
        float y = r.top + r.height() / 2.0f - bitmap.getHeight() / 2 + offset.y * scale;
        canvas.drawBitmap(bitmap, x, y, mPaint);
    }

    public static Bitmap getResizedBitmap(Bitmap bm, float newWidth, float newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Each factor is target size over current size, so 200x100 resized to 100x100 gives 0.5
        // and 1.0. The final true enables bilinear filtering.
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
    }

    private static final String TAG = "UTIL";
}

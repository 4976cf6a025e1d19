package com.galrino;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin Cordova para selecionar imagens da galeria.
 *
 * Estratégia:
 *  - API 33+: Photo Picker (ACTION_PICK_IMAGES).
 *  - API <= 32: ACTION_OPEN_DOCUMENT com seleção múltipla.
 *
 * As imagens escolhidas são copiadas para o cache do app e devolvidas
 * como base64 ou como file URI, conforme outputType.
 */
public class ImagePicker extends CordovaPlugin {

    // flag mestre
    private static final boolean DEBUG = true;
    private static final String TAG = "[DEBUG_PICKER]";

    // Utilitário de log condicionado ao DEBUG
    private void log(String msg) {
        // DEBUG is a compile-time constant, so when it is false the compiler drops the Log call,
        // though each caller still builds its message string before calling.
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Set by every execute call and by onRestoreStateForActivityResult; requestReadPermission and
     * onActivityResult reply through it, so a reply always goes to whichever call stored it last.
     */
    private CallbackContext callbackContext;

    /**
     * Read only in onActivityResult, after the picker returns, so it must hold the outputType of
     * the getPictures call that launched the picker.
     */
    private int mOutputType = 1; // 1=base64, outro valor=file URI

    // Ações JS
    private static final String ACTION_GET_PICTURES = "getPictures";
    private static final String ACTION_HAS_READ_PERMISSION = "hasReadPermission";
    private static final String ACTION_REQUEST_READ_PERMISSION = "requestReadPermission";

    // Permissões (para <= Android 12)
    private static final int PERMISSION_REQUEST_CODE = 100;

    // Request codes
    private static final int REQ_PICK_IMAGES = 501;   // Photo Picker
    /**
     * onActivityResult routes on these two codes; any other request code falls through to the
     * legacy chooser handling.
     */
    private static final int REQ_OPEN_DOCUMENT = 502; // OPEN_DOCUMENT

    /**
     * Returns true for the three known actions and false for anything else. For getPictures the
     * JavaScript callback is not answered here but later, when the picker activity returns.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stored before any branch so requestReadPermission and the later onActivityResult answer
        // this call's context.
        this.callbackContext = callbackContext;

        if (ACTION_HAS_READ_PERMISSION.equals(action)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, hasReadPermission()));
            return true;
        }
        if (ACTION_REQUEST_READ_PERMISSION.equals(action)) {
            requestReadPermission();
            return true;
        }

        if (ACTION_GET_PICTURES.equals(action)) {
            // Throws JSONException when the first argument is missing or not an object, before any
            // picker is launched.
            JSONObject options = args.getJSONObject(0);

            // Each option falls back to a default when absent, for example 20 images and base64
            // output; a present but non-integer value makes getInt throw JSONException.
            final int maximumImagesCount = options.has("maximumImagesCount") ? options.getInt("maximumImagesCount") : 20;
            final int width = options.has("width") ? options.getInt("width") : 0; // (reservado)
            final int height = options.has("height") ? options.getInt("height") : 0; // (reservado)
            final int quality = options.has("quality") ? options.getInt("quality") : 100; // (reservado)
            int outputType = options.has("outputType") ? options.getInt("outputType") : 1;// 1=base64, outro=fileUri
            // Kept in a field because the result arrives in onActivityResult, after this method
            // has returned.
            this.mOutputType = outputType;

            log("execute:" + ACTION_GET_PICTURES +
                " params max=" + maximumImagesCount + ", width=" + width + ", height=" + height +
                ", quality=" + quality + ", outputType=" + outputType + ", api=" + Build.VERSION.SDK_INT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+: Photo Picker. No storage permissions needed.
                Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES); // Photo Picker
                pick.setType("image/*");
                // Any Throwable from setting the limit is ignored, so the picker still launches
                // without a maximum. The picker cancels at once on a limit of 1 or less, so a
                // single pick leaves the limit unset.
                if (maximumImagesCount > 1) {
                    try { pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maximumImagesCount); } catch (Throwable ignore) {}
                }
                log("launching Photo Picker (PICK_IMAGES), max=" + maximumImagesCount);
                // Passing this plugin makes Cordova deliver the result to this class's
                // onActivityResult with REQ_PICK_IMAGES.
                cordova.startActivityForResult(this, pick, REQ_PICK_IMAGES);
                return true;
            } else {
                // API <= 32: open the system picker (SAF) with multiple.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("image/*");
                // Leitura + permissão persistível
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                log("launching ACTION_OPEN_DOCUMENT with multi-select");
                cordova.startActivityForResult(this, intent, REQ_OPEN_DOCUMENT);
                return true;
            }
        }

        // Unknown actions return false without touching the callback.
        return false;
    }

    // ===================== Permissions =====================

    private boolean hasReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Photo Picker does not require storage permissions.
            return true;
        }
        // Below API 33 the answer depends only on READ_EXTERNAL_STORAGE being granted at the
        // moment of the call.
        return ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Replies success in every case, whether the permission ends up granted or denied, so the
     * JavaScript side has to call hasReadPermission afterwards to learn the outcome.
     */
    private void requestReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not applicable with Photo Picker; reports success.
            callbackContext.success();
            return;
        }
        if (!hasReadPermission()) {
            ActivityCompat.requestPermissions(cordova.getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
        // O resultado da concessão não é aguardado (callback síncrono).
        callbackContext.success();
    }

    // ===================== Result handling =====================

    /** Copies the picked URIs to cache_dir and returns them as BASE64 or file URIs,
     * depending on the output type.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An IOException from copyUriToCache on any item jumps to the catch at the bottom and ends
        // the whole call with one error, so results gathered for earlier items are dropped.
        try {
            // PICK_IMAGES/OPEN_DOCUMENT (501/502)
            if (requestCode == REQ_PICK_IMAGES || requestCode == REQ_OPEN_DOCUMENT) {
                log("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

                if (resultCode == Activity.RESULT_OK) {
                    // Holds results in pick order; items that fail to copy or encode are skipped,
                    // so the array can be shorter than the selection.
                    ArrayList<String> results = new ArrayList<>();

                    if (data != null) {
                        ClipData clip = data.getClipData();
                        // Multi-select results arrive as ClipData; when it has items, getData is
                        // not consulted. A single pick may come only through getData.
                        if (clip != null && clip.getItemCount() > 0) {
                            log("received ClipData items=" + clip.getItemCount());
                            for (int i = 0; i < clip.getItemCount(); i++) {
                                Uri u = clip.getItemAt(i).getUri();
                                if (u != null) {
                                    // Mime, name and size are fetched here only for the log line;
                                    // the copy below queries the name and type again itself.
                                    String mime = safeGetMime(u);
                                    String name = safeGetDisplayName(u);
                                    Long size = safeGetSize(u);
                                    log("item[" + i + "]: uri=" + u + ", mime=" + mime + ", name=" + name + ", size=" + size);

                                    // Persists read permission when granted.
                                    persistUriIfNeeded(u, data);

                                    // The copy is made first in both modes; in base64 mode the
                                    // cached file stays on disk after encoding.
                                    String outPath = copyUriToCache(u);
                                    if (outPath != null) {
                                        File f = new File(outPath);
                                        if (mOutputType == 1) {
                                            String b64 = fileToBase64(outPath);
                                            log("item[" + i + "]: copiedTo=" + outPath + " (" + f.length() + " bytes), return=base64 len=" + (b64 != null ? b64.length() : -1));
                                            // A null base64 result, from a missing, empty or
                                            // unreadable copy, is skipped; in file mode every
                                            // copied file is added.
                                            if (b64 != null) results.add(b64);
                                        } else {
                                            String fileUri = toFileUri(outPath);
                                            log("item[" + i + "]: copiedTo=" + outPath + " (" + f.length() + " bytes), return=" + fileUri);
                                            results.add(fileUri);
                                        }
                                    } else {
                                        log("item[" + i + "]: copy returned null (skipping)");
                                    }
                                } else {
                                    log("item[" + i + "]: uri is null");
                                }
                            }
                        } else {
                            // Single-selection path: the same copy-then-encode steps as the loop
                            // above, applied to getData.
                            Uri single = data.getData();
                            log("single selection uri=" + single);
                            if (single != null) {
                                log("single: mime=" + safeGetMime(single) + ", name=" + safeGetDisplayName(single) + ", size=" + safeGetSize(single));
                                // Persists read permission when granted.
                                persistUriIfNeeded(single, data);

                                String outPath = copyUriToCache(single);
                                if (outPath != null) {
                                    File f = new File(outPath);
                                    if (mOutputType == 1) {
                                        String b64 = fileToBase64(outPath);
                                        log("single: copiedTo=" + outPath + " (" + f.length() + " bytes), return=base64 len=" + (b64 != null ? b64.length() : -1));
                                        if (b64 != null) results.add(b64);
                                    } else {
                                        String fileUri = toFileUri(outPath);
                                        log("single: copiedTo=" + outPath + " (" + f.length() + " bytes), return=" + fileUri);
                                        results.add(fileUri);
                                    }
                                } else {
                                    log("single: copy returned null (skipping)");
                                }
                            }
                        }
                    } else {
                        log("onActivityResult: data intent is null");
                    }

                    // An empty array is still sent as success, for example when data is null or
                    // every item was skipped.
                    JSONArray out = new JSONArray(results);
                    log("returning JSON array: " + out.toString());
                    callbackContext.success(out);

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    log("onActivityResult: user canceled");
                    // A cancel replies with an empty array as success, so JavaScript sees the same
                    // result as a pick where every item was skipped.
                    callbackContext.success(new JSONArray());
                } else {
                    log("onActivityResult: picker failed with resultCode=" + resultCode);
                    // Any result code other than OK or CANCELED becomes an error.
                    callbackContext.error("Image picking failed");
                }
                // Returning here keeps picker results out of the legacy handling below.
                return;
            }

            // ===== Legacy flow (MultiImageChooserActivity) =====
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The sync code defaults to -1 when the extra is absent; the file names are read
                // from the bundle ResultIPC returns for that code, under MULTIPLEFILENAMES.
                int syncId = data.getIntExtra("bigdata:synccode", -1);
                ArrayList<String> arr = ResultIPC.get().getLargeData(syncId).getStringArrayList("MULTIPLEFILENAMES");
                if (arr != null) {
                    log("legacy MultiImageChooserActivity returned " + arr.size() + " files");
                    for (int i = 0; i < arr.size(); i++) {
                        String p = arr.get(i);
                        long sz = 0;
                        // File.length returns 0 for a missing file, so the catch only guards this
                        // log line.
                        try { sz = new File(p).length(); } catch (Throwable t) {}
                        log("legacy[" + i + "]: path=" + p + ", size=" + sz);
                    }
                }
                JSONArray out;
                // In base64 mode each path is read and encoded, and unreadable or empty files are
                // dropped.
                if (mOutputType == 1 && arr != null) {
                    ArrayList<String> base64s = new ArrayList<>();
                    for (int i = 0; i < arr.size(); i++) {
                        String path = arr.get(i);
                        String b64 = fileToBase64(path);
                        if (b64 != null) base64s.add(b64);
                    }
                    out = new JSONArray(base64s);
                    log("legacy returning JSON array (base64): size=" + base64s.size());
                } else {
                    out = new JSONArray(arr);
                    log("legacy returning JSON array (paths): " + out.toString());
                }
                callbackContext.success(out);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                // A cancel that still carries an intent is an error whose text is the ERRORMESSAGE
                // extra.
                String error = data.getStringExtra("ERRORMESSAGE");
                log("legacy canceled with error: " + error);
                callbackContext.error(error);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                log("legacy canceled (no data)");
                callbackContext.success(new JSONArray());
            } else {
                log("onActivityResult: unexpected state, no images selected");
                callbackContext.error("No images selected");
            }
        } catch (Exception e) {
            log("onActivityResult exception: " + e);
            callbackContext.error("Picker error: " + e.getMessage());
        }
    }

    /** Tenta persistir a permissão da URI (Picker moderno). Se não suportar, ignora. */
    private void persistUriIfNeeded(Uri uri, Intent data) {
        // Takes a persistable read grant only when the returned intent carries
        // FLAG_GRANT_PERSISTABLE_URI_PERMISSION. Because takePersistableUriPermission throws
        // SecurityException when the provider did not offer one, any Throwable is swallowed so the
        // copy still goes ahead.
        if (data == null) return;
        try {
            if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                cordova.getActivity().getContentResolver()
                        .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Throwable ignore) { /* provider pode não suportar */ }
    }

    // ===================== Internos =====================

    /**
     * Copia o conteúdo da URI (galeria/OEM) para o diretório de cache do app.
     * Retorna caminho absoluto (String) ou null se não houver conteúdo.
     */
    private String copyUriToCache(Uri src) throws IOException {
        // Builds the target name, then streams the content into it. Example: display name "IMG
        // 0001.JPG" gives extension ".jpg", base "IMG 0001", sanitized "IMG_0001", so the file is
        // IMG_0001.jpg in the cache directory. An IOException from opening or reading the source
        // propagates to the caller.
        ContentResolver cr = cordova.getActivity().getContentResolver();

        // (a) Tenta obter nome original (display name)
        String displayName = queryDisplayName(cr, src);
        if (displayName == null) {
            // This fallback contains no dot, so the extension then comes from the MIME type.
            displayName = "image_" + System.currentTimeMillis();
        }

        // (b) Tenta extrair extensão do nome; se não houver, tenta MIME
        String ext = getExtensionFromName(displayName);
        if (ext == null) {
            String mime = cr.getType(src);
            // Example: a display name "photo" with MIME image/png yields ".png"; an unmapped type
            // such as image/gif yields null and the file keeps no extension.
            ext = extFromMime(mime);
        }
        if (ext != null) ext = ext.toLowerCase(Locale.US);

        // (c) Sanitiza o nome básico (sem extensão) e monta arquivo de destino
        String base = displayName;
        int dot = base.lastIndexOf('.');
        // dot > 0 leaves a name that starts with its only dot intact: ".jpg" keeps base ".jpg",
        // which sanitizeFileName turns into "_jpg", giving "_jpg.jpg".
        if (dot > 0) base = base.substring(0, dot);
        base = sanitizeFileName(base);
        String fileNameWithExt = (ext != null) ? (base + ext) : base; // se ainda nulo, ficará sem extensão

        // uniqueFile keeps a second pick of an image with the same name from overwriting the
        // earlier copy.
        File outFile = uniqueFile(cordova.getActivity().getCacheDir(), fileNameWithExt);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = cr.openInputStream(src);
            // A null stream returns null before the output file is created, so nothing is left
            // behind and the caller skips the item.
            if (in == null) return null;
            out = new FileOutputStream(outFile);

            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();

            // Empty files are invalid.
            if (outFile.length() <= 0) {
                // A zero-byte copy is removed and reported as null so the caller skips it instead
                // of returning an empty image.
                try { outFile.delete(); } catch (Throwable ignore) {}
                return null;
            }

            return outFile.getAbsolutePath();

        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignore) {}
            }
            if (out != null) {
                try { out.close(); } catch (IOException ignore) {}
            }
        }
    }

    /** Gera um nome único (sufixa _2, _3... se necessário). */
    private File uniqueFile(File dir, String fileName) {
        // Example: if photo.jpg exists, tries photo_2.jpg, then photo_3.jpg, and so on until a
        // free name is found. A name without a dot gets the suffix at its end, as in image_2.
        File f = new File(dir, fileName);
        if (!f.exists()) return f;

        // Separate base and extension
        String base = fileName;
        String ext = "";
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            base = fileName.substring(0, dot);
            ext = fileName.substring(dot);
        }
        int i = 2;
        while (true) {
            File alt = new File(dir, base + "_" + i + ext);
            if (!alt.exists()) return alt;
            i++;
        }
    }

    /** Consulta OpenableColumns.DISPLAY_NAME em best-effort. */
    private String queryDisplayName(ContentResolver cr, Uri uri) {
        String[] cols = new String[]{ OpenableColumns.DISPLAY_NAME };
        Cursor c = null;
        try {
            c = cr.query(uri, cols, null, null, null);
            // Reads only the first row; no rows, a missing column or any provider failure gives
            // null.
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    return c.getString(idx);
                }
            }
        } catch (Throwable ignore) {
            // falha do provider é ignorada
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /** Opcional: consulta OpenableColumns.SIZE para logging diagnóstico. */
    private Long querySize(ContentResolver cr, Uri uri) {
        String[] cols = new String[]{ OpenableColumns.SIZE };
        Cursor c = null;
        try {
            c = cr.query(uri, cols, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.SIZE);
                // SIZE can be null when the provider does not know it; that case returns null
                // rather than 0.
                if (idx >= 0 && !c.isNull(idx)) {
                    return c.getLong(idx);
                }
            }
        } catch (Throwable ignore) {
            // provider failures are ignored
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /** Safe call: retorna MIME ou null, sem lançar. */
    private String safeGetMime(Uri uri) {
        // getType can throw for some providers; catching here keeps the diagnostic logging from
        // aborting the pick.
        try {
            return cordova.getActivity().getContentResolver().getType(uri);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Safe call: retorna display name ou null, sem lançar. */
    private String safeGetDisplayName(Uri uri) {
        try {
            return queryDisplayName(cordova.getActivity().getContentResolver(), uri);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Safe call: retorna tamanho ou null, sem lançar. */
    private Long safeGetSize(Uri uri) {
        try {
            return querySize(cordova.getActivity().getContentResolver(), uri);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Extrai extensão do nome de arquivo, se houver (ex.: '.jpg'). */
    private String getExtensionFromName(String displayName) {
        if (displayName == null) return null;
        int dot = displayName.lastIndexOf('.');
        // Takes everything from the last dot, lowercased. Examples: "a.b.PNG" gives ".png", ".jpg"
        // gives ".jpg", and "name." gives null because the dot is the final character.
        if (dot >= 0 && dot < displayName.length() - 1) {
            return displayName.substring(dot).toLowerCase(Locale.US);
        }
        return null;
    }

    /** Mapeia MIME para extensão comum (apenas formatos de imagem relevantes). */
    private String extFromMime(String mime) {
        if (mime == null) return null;
        String m = mime.toLowerCase(Locale.US);
        // Matching is case-insensitive through the lowercased copy; both image/jpeg and image/jpg
        // map to .jpg, and both HEIC and HEIF map to .heic.
        if (m.equals("image/jpeg") || m.equals("image/jpg")) return ".jpg";
        if (m.equals("image/png")) return ".png";
        if (m.equals("image/webp")) return ".webp";
        if (m.equals("image/heic") || m.equals("image/heif")) return ".heic";
        return null;
    }

    /** Substitui caracteres problemáticos no nome final do arquivo. */
    private String sanitizeFileName(String name) {
        // Null, empty or whitespace-only names become a timestamp name. Example: "Beach day!!"
        // becomes "Beach_day__", and after collapsing, "Beach_day_".
        if (name == null || name.trim().isEmpty()) return "image_" + System.currentTimeMillis();
        // Substitui barras
        String clean = name.replace('/', '_').replace('\\', '_');
        // Mantém alfanuméricos, ponto, hífen e underscore
        clean = clean.replaceAll("[^A-Za-z0-9._-]", "_");
        // Avoid leading dot (hidden file)
        if (clean.startsWith(".")) {
            clean = "_" + clean.substring(1);
        }
        // Colapsa sequências de underscore
        clean = clean.replaceAll("_+", "_");
        if (clean.isEmpty()) {
            clean = "image_" + System.currentTimeMillis();
        }
        return clean;
    }

    /**
     * Cordova calls this when the activity is recreated before the picker result arrives; storing
     * the new context lets onActivityResult reply to the restored page.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * Reads the whole file into memory and encodes it without line breaks; output length is 4 *
     * ceil(n / 3), so a 3000-byte file gives 4000 characters. Missing or empty files and any
     * Throwable during reading, out-of-memory included, yield null.
     */
    private String fileToBase64(String path) {
        if (path == null) return null;
        File f = new File(path);
        if (!f.exists() || f.length() <= 0) return null;

        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = new FileInputStream(f);
            // Sizes the buffer to the file to avoid regrowth, with 8192 as a floor and as the
            // fallback when the length does not fit in an int.
            int initial = (f.length() > Integer.MAX_VALUE) ? 8192 : (int) f.length();
            out = new ByteArrayOutputStream(Math.max(initial, 8192));

            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            log("fileToBase64 error: " + t);
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignore) {}
            if (out != null) try { out.close(); } catch (IOException ignore) {}
        }
    }

    private String toFileUri(String absPath) {
        if (absPath == null) return null;
        // Caso já tenha esquema:
        if (absPath.startsWith("file://")) return absPath;
        // Caso seja caminho absoluto:
        if (absPath.startsWith("/")) return "file://" + absPath;
        // Caminho relativo
        return "file:///" + absPath;
    }
}

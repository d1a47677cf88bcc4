/*
 * Requests an asset entry from the server by name and computes the difference between two asset
 * manifests. fetchAsset validates the name, URL-encodes it into the request path and hands the
 * server response to the caller's callback. If the name is rejected, the callback gets an
 * ILLEGAL_ARGUMENT error and no request is sent. diffManifests parses both manifest strings into
 * maps keyed by each entry's file path. It then walks the new map to collect added or changed
 * entries, dropping each matched path from the old map, so what remains there is the set of
 * removed files.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssetManifestApi {

    public static void fetchAsset(String assetName, ApiCallback callback) {
        try {
            IdValidator.validate(assetName);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        final String path = "/v1/assets/" +
                EncodingUtil.urlEncode(assetName); //encode

        new SakashoRequest().setApiPath(path).send(new CookedResponseDelegate(callback));
    }

    /**
     * Returns JSON of the form {"files": [...], "removed_files": [{"file": path}, ...]}, where
     * files holds new-manifest entries copied as they are. Any JSON error in either input,
     * including an entry without a "file" string, surfaces as IllegalArgumentException.
     */
    static String diffManifests(String oldJsonString, String newJsonString)
            throws IllegalArgumentException {
        // parse manifests
        final Map<String, JSONObject> oldFiles;
        try {
            oldFiles = parseManifest(oldJsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }

        final Map<String, JSONObject> newFiles;
        try {
            newFiles = parseManifest(newJsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }

        // get removed files and changed/added files
        final JSONArray files = new JSONArray();
        // An entry counts as added when its path is absent from the old manifest. It counts as
        // changed when either hash_value is missing or the two differ: old hash "a" and new hash
        // "b" put the new entry in files, while equal hashes leave it out.
        for (String newFilePath : newFiles.keySet()) {
            final JSONObject newFile = newFiles.get(newFilePath);
            final JSONObject oldFile = oldFiles.get(newFilePath);
            if (oldFile == null) {
                files.put(newFile);
                continue;
            }
            // Removing each matched path leaves only deleted paths in oldFiles for the loop below;
            // the map is built locally by parseManifest, so no caller data changes.
            oldFiles.remove(newFilePath);

            final String oldFileHashValue = JsonUtil.getString(oldFile, "hash_value", null);
            final String newFileHashValue = JsonUtil.getString(newFile, "hash_value", null);
            if (oldFileHashValue == null
                    || newFileHashValue == null
                    || !oldFileHashValue.equals(newFileHashValue)) {
                files.put(newFile);
            }
        }

        // A removed entry carries only its path, not the old entry's other fields.
        final JSONArray removedFiles = new JSONArray();
        for (String oldFilePath : oldFiles.keySet()) {
            final JSONObject removedFile = new JSONObject();
            try {
                removedFile.put("file", oldFilePath);
            } catch (JSONException e) {
                throw new IllegalArgumentException();
            }
            removedFiles.put(removedFile);
        }

        // build diffs
        final JSONObject diffs = new JSONObject();
        try {
            diffs.put("files", files);
            diffs.put("removed_files", removedFiles);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }

        return diffs.toString();
    }

    /**
     * Keys each entry by its "file" string; when two entries share a path, the later one replaces
     * the earlier, so duplicates collapse to the last.
     */
    private static Map<String, /* File */JSONObject> parseManifest(String jsonString)
            throws JSONException {
        final JSONObject manifest = new JSONObject(jsonString);
        final JSONArray files = manifest.getJSONArray("files");
        if (files == null) {
            throw new JSONException("");
        }

        final Map<String, JSONObject> fileMap = new HashMap<String, JSONObject>();
        for (int i = 0; i < files.length(); i++) {
            final JSONObject jsonObject = files.getJSONObject(i);
            final String fileName = jsonObject.getString("file");
            fileMap.put(fileName, jsonObject);
        }

        return fileMap;
    }

}

/*
 * Posts a message to a team. The request is built from the message's type, text and data. When the
 * message has a data file, the body is turned into a multipart form instead: the JSON becomes one
 * part and the file becomes an AMR audio part. The Result carries the server's time, id, previous
 * id and data for the stored message.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.DateTime;

public class PostTeamMessageTransaction extends AuthenticatedJsonTransaction<PostTeamMessageTransaction.Request,
                                                                        PostTeamMessageTransaction.Result> {
    private static final String REQUEST_PATH = "team/%1$s/message";


    /**
     * previous holds the id the server gives as the message before this one.
     */
    public static class Result extends SimpleResult {
        Result() {
        }

        public DateTime getTime() {  return time;}
        public Long getId() {  return id;}
        public Long getPrevious() {  return previous;}
        public String getData() {  return data;}

        DateTime time;
        Long id;
        Long previous;
        String data;
    }

    static class Request {
        String type;
        String text;
        String data;

        Request(Team.Message message) {
            type = message.getType();
            text = message.getText();
            data = message.getData();
        }
    }

    /**
     * Part types for the multipart body; MediaType.parse returns null for a string it cannot
     * parse.
     */
    private static final MediaType JSON_MIME = MediaType.parse("application/json");
    private static final MediaType AMR_MIME = MediaType.parse("audio/AMR");

    public PostTeamMessageTransaction(Team team, Team.Message message) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString()),  new Request(message), Result.class);
        File data = message.getDataFile();
        // getBody is read after super has stored the Request, so the "json" part holds the same
        // JSON a plain post would send. setCustomBody then replaces that plain body, so without a
        // file the request goes out as JSON alone.
        if (data != null) {
            byte[] body = getBody();
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("json", "info.json", RequestBody.create(JSON_MIME, body))
                    .addFormDataPart("data", "voice.amr", RequestBody.create(AMR_MIME, data))
                    .build();

            setCustomBody(requestBody);
        }
    }
}

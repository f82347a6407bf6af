/*
 * Reads a page of a team's messages. Optional before, after and limit values become query
 * parameters, and the Result says whether more messages remain.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonResultTransaction;
import fi.brinotra.bbark.team.Team;

import java.util.ArrayList;

public class FetchTeamMessagesTransaction extends AuthenticatedJsonResultTransaction<FetchTeamMessagesTransaction.Result> {
    private static final String REQUEST_PATH = "team/%1$s/message";

    public static class Result extends SimpleResult {
        Result() {
            messages = new ArrayList<Team.Message>();
        }

        /**
         * True when the server reports more messages beyond this page.
         */
        public boolean isMore() { return more; }
        public ArrayList<Team.Message> getMessages() {  return messages; }

        boolean more;
        ArrayList<Team.Message> messages;
    }

    /**
     * A null argument adds no parameter, so passing all three as null requests the default page.
     */
    public FetchTeamMessagesTransaction(Team team, Long before, Long after, Integer limit) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString()),
                Result.class);

        if (before != null)
            setParameter("before", before.toString());

        if (after != null)
            setParameter("after", after.toString());

        if (limit != null)
            setParameter("limit", limit.toString());
    }

}

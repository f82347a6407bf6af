/*
 * Lists the master devices attached to a controlled collar and deserializes them as
 * CollarMasterInfo entries.
 */
package fi.brinotra.bbark.network.cloud;

import com.google.gson.reflect.TypeToken;

import fi.brinotra.bbark.target.ControlledCollarTarget;

import java.util.ArrayList;

public class ListCollarMastersTransaction extends AuthenticatedJsonResultTransaction<ArrayList<CollarMasterInfo>> {
    private static final String REQUEST_URI = "collar/%s/master";


    public ListCollarMastersTransaction(ControlledCollarTarget collar) {
        // The device id is turned into a string first and then fills the %s slot; TypeToken keeps
        // the list's generic type.
        super("http://cloud.example/api/v2/" + String.format(REQUEST_URI, String.valueOf(collar.getDeviceId())), new TypeToken<ArrayList<CollarMasterInfo>>() {
        }.getType());
    }
}

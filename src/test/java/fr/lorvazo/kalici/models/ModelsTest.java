/*
 * Checks that Gson maps the box's JSON onto the model classes, including a value beyond the int
 * range. Also checks that AirMediaReceiverRequest returns the action and media type enums that
 * were set on it.
 */
package fr.lorvazo.kalici.models;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.lorvazo.kalici.models.freebox.AirMediaReceiverRequest;
import fr.lorvazo.kalici.models.freebox.download.DownloadConfig;
import fr.lorvazo.kalici.models.freebox.files.TaskInfo;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void answersOfTheBoxAreReadWhole() {
        Gson gson = new Gson();
        // The JSON key dht_port must reach the field dhtPort, which checks the mapping from
        // snake_case names to the field.
        assertEquals(6882, gson.fromJson("{\"bt\":{\"main_port\":6881,\"dht_port\":6882}}", DownloadConfig.class).bt.dhtPort);
        // 3221225472 is 3 × 2^30, more than Integer.MAX_VALUE (2147483647), so totalBytes must be
        // a long to hold it exactly.
        TaskInfo move = gson.fromJson("{\"total_bytes\":3221225472,\"curr_bytes\":2147483648,\"total_bytes_done\":3221225472}", TaskInfo.class);
        assertEquals(3221225472L, move.totalBytes);
        // A delta of 0 is enough because 1.5 is exact in binary.
        assertEquals(1.5, gson.fromJson("{\"arguments\":{\"seedRatioLimit\":1.5}}", Session.class).arguments.seedRatioLimit, 0);
    }

    @Test
    public void airMediaRequestsReadBackWhatWasWritten() {
        AirMediaReceiverRequest request = new AirMediaReceiverRequest();
        request.setAction(AirMediaReceiverRequest.Action.START);
        request.setMediaType(AirMediaReceiverRequest.MediaType.VIDEO);
        assertEquals(AirMediaReceiverRequest.Action.START, request.getAction());
        assertEquals(AirMediaReceiverRequest.MediaType.VIDEO, request.getMediaType());
    }
}

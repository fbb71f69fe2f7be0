// Stand-in for the platform's backend: ProStorage G3ConnectivityService (encrypted hand-over data by key hash).
package standin.prostorage;

import com.jalmenex.life.prostorage.api.G3ConnectivityService;
import standin.StandIn;

import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class G3ConnectivityServiceStandIn extends StandIn<G3ConnectivityService> {

    private final Map<String, byte[]> transfers = new ConcurrentHashMap<>();

    public void uploadTransferData(byte[] hash, byte[] data) {
        me();
        transfers.put(HexFormat.of().formatHex(hash), data);
    }

    /** The data kept under that hash, or null. */
    public byte[] getTransferData(byte[] hash) {
        me();
        return transfers.get(HexFormat.of().formatHex(hash));
    }
}

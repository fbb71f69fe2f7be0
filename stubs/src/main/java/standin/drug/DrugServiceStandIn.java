// Stand-in for the platform's backend: Drug DrugService (the drug directory; the stand-in's holds no drugs, so every
// product code is unknown and the readers keep what the document says).
package standin.drug;

import com.jalmenex.life.drug.api.DrugService;
import com.jalmenex.life.drug.dto.Drug;
import standin.StandIn;

public class DrugServiceStandIn extends StandIn<DrugService> {

    /** The directory is empty: no product code is found. */
    public Drug findByProductCode(String productCode, String catalogId) {
        return null;
    }
}

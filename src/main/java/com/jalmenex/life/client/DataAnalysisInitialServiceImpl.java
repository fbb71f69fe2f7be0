package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link DataAnalysisInitialService} interface.
 */
public class DataAnalysisInitialServiceImpl implements DataAnalysisInitialService {

    private static final Logger LOG = LoggerFactory.getLogger(DataAnalysisInitialServiceImpl.class);
    private final MedicalService medicalService;

    public DataAnalysisInitialServiceImpl(MedicalService medicalService) {
        this.medicalService = medicalService;
    }

    /**
     * Gets all {@link com.jalmenex.life.client.data.MDO} objects of the given types and saves them again
     * via the blindstore so that they reach the data analysis backend.
     * @param types are for the selection of the medical data types.
     * @throws IOException 
     */
    @Override
    public void storeMdosToDataAnalysis(String types[]) throws IOException {
        Collection<MDO> mdos = null;
        // Any failure while reading is logged and reported to the caller as an IOException,
        // and nothing is saved. IOExceptions from saving also propagate.
        try {
            mdos = medicalService.getEntries(null, null, types, null, null, null, new HashMap<>(), null);
        } catch (Exception e) {
            LOG.error("Medical data could not be saved in Data Analysis backend: " + e.toString());
            throw new IOException("Medical data could not be read for Data Analysis backend", e);
        }

        // A failure part way through leaves the entries already saved in place.
        for (MDO mdo : mdos) {
            String type = mdo.getType();
            String medicalJson = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), mdo.getValue());
            String owner = mdo.getOwner();
            
            // Each entry is saved again under its own id, owner and type, with its value
            // serialized through the tolerant JSON factory.
            medicalService.saveToBlindstore(mdo.getId(), owner, type, medicalJson, true);
        }
    }
	
	@Override
	public String getServiceName() {
		return "LegacyDataAnalysisInitialService";
	}
}

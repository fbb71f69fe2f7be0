package com.jalmenex.life.client.util;

import com.jalmenex.life.client.data.prostorage.PatientIndex;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.mdm.core.Telecom;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.joda.time.DateTime;

/**
 * IndexCsvConverter is a class which provides functionality to calculate a CSV
 * representation of a list of {@link PatientIndex}.
 *
 */
public class IndexCsvConverter {

    /**
     * The object writer instance that will be use by any method that wishes to transform Java Stream Objects
     * to CSV text according to the rules expressed by the configurations within the constructor and concrete methods.
     */
    private static ObjectWriter OBJECT_WRITER;

    /**
     * The object reader instance that will be use by any method that wishes to transform CSV text to Java Stream Objects
     * according to the rules expressed by the configurations within the constructor and concrete methods.
     */
    private static ObjectReader OBJECT_READER;

    static {
        // JodaModule is itself a SimpleModule, so the Telecom serializer and PatientIndex
        // deserializer are registered in the same call that makes Joda DateTime values mappable.
        final SimpleModule module = new JodaModule();
        module.addSerializer(Telecom.class, new TelecomSerializer());
        module.addDeserializer(PatientIndex.class, new PatientIndexDeserializer());

        final CsvMapper mapper = new CsvMapper();
        // The schema below is derived from the mapper as configured at that point, so the module
        // and the mixin have to be in place before schemaFor is called.
        mapper.registerModule(module);
        // when writing timestamps don't casts them into number
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // write dates together with their zone id
        mapper.enable(SerializationFeature.WRITE_DATES_WITH_ZONE_ID);
        // we ignore the timezone of the context and record the time as it is
        mapper.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
        // use the mixin class to suppress certain properties while processing "PatientIndex"
        mapper.addMixIn(PatientIndex.class, PatientIndexMixin.class);

        // Generate the mapper schema with a header line and write null values as empty strings
        CsvSchema schema = mapper.schemaFor(PatientIndex.class).withHeader().withNullValue("");
        // Writer and reader share one schema, so the header and column order written here are the
        // ones the reader expects.
        OBJECT_WRITER = mapper.writer(schema);
        OBJECT_READER = mapper.readerFor(PatientIndex.class).with(schema);
    }

    private IndexCsvConverter() {
        // Prevent instantiation of util class
    }

    /**
     * Creates a sequence writer for the given output stream.
     *
     * @param outputStream
     *            the stream where output should be writen. Must not be {@code null}, otherwise a &nbsp;
     *            {@link BadArgumentException} will be thrown.
     * @return the sequence writer
     */
    public static SequenceWriter getWriter(OutputStream outputStream) {
        // throw an exception if the used output stream is a null reference
        if (outputStream == null) {
            throw new BadArgumentException("Could not write to null.");
        }

        // use the Jackson CSV mapper to write the PatientIndex object.
        try {
            // The returned writer stays open and belongs to the caller, who must close it so
            // buffered rows reach the stream.
            return OBJECT_WRITER.writeValues(outputStream);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers need no IOException
            // handling.
            throw new BadArgumentException("Could not write to output stream.", e);
        }
    }

    /**
     * Creates a mapping iterator for the given input stream.
     *
     * @param in
     *            the stream from which the index entries should be read. Must not be {@code null}, otherwise a &nbsp;
     *            {@link BadArgumentException} will be thrown.
     * @return the iterator over all index entries.
     */
    public static MappingIterator<PatientIndex> getReader(InputStream in){
        // throw an exception if the input stream is a null reference
        if (in == null) {
            throw new BadArgumentException("Could not read null input.");
        }

        // use the Jackson CSV mapper to read the PatientIndex object values
        try {
            // Rows are parsed lazily, so a malformed row surfaces while iterating rather than
            // here. The caller must close the iterator.
            return OBJECT_READER.readValues(in);
        } catch (IOException e) {
            throw new BadArgumentException("Could not read in input bytes.", e);
        }
    }

    /**
     * This class is used for ignoring certain properties of {@link PatientIndex} during serialization.
     * The list of ignored properties includes:
     * <li>createdOn / modifiedOn/ objVersion
     * <li>encryptionKey: not used for CSV jobs
     *
     * In addition to that, the properties are ordered as follows:
     * <li>id, cgmId, firstName, familyName, dateOfBirth, insuredPersonNumber, telecoms
     */
    @JsonPropertyOrder({"id", "cgmId", "firstName", "familyName", "dateOfBirth", "insuredPersonNumber", "telecoms"})
    private abstract class PatientIndexMixin {
        // These fields only carry annotations and are matched to PatientIndex properties by name.
        // Renaming a property there without renaming it here puts it back into the CSV.
        @SuppressWarnings("unused")
        @JsonIgnore
        private byte[] encryptionKey;

        @SuppressWarnings("unused")
        @JsonIgnore
        private DateTime createdOn;

        @SuppressWarnings("unused")
        @JsonIgnore
        private Integer objVersion;

        @SuppressWarnings("unused")
        @JsonIgnore
        private DateTime modifiedOn;
    }
}

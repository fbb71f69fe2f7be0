package com.jalmenex.life.client.util.bmp;

import com.jalmenex.life.client.ukf.MP;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UKFReader {

	private static final Logger LOG = LoggerFactory.getLogger(UKFReader.class);
	private ObjectMapper mapper;

	public UKFReader() {
		mapper = new XmlMapper();
	}

	public List<MP> parseUKF(String... ukf) {
		return parseUKF(Arrays.asList(ukf));
	}

	public List<MP> parseUKF(List<String> ukf) {
		// One MP per input string, in input order. The first invalid document throws and no list
		// is returned.
		List<MP> mpPages = new ArrayList<MP>(ukf.size());
		for (String s : ukf) {
			mpPages.add(parseUKF(s));
		}
		return mpPages;
	}

	private MP parseUKF(String ukf) {
		try {
			// Documents are validated before mapping, so only schema-conforming XML reaches the
			// mapper.
			validateAgainstSchema(ukf);
			return mapper.readValue(ukf, MP.class);
		} catch (IOException e) {
			// Only the message text of e is kept; the cause is not chained.
			throw new BadArgumentException("Error while reading and validating UKF: " + e.toString());
		} catch (SAXException e) {
			throw new BadArgumentException("Error while reading and validating UKF: " + e.toString());
		}
	}

	/**
	 * Validate the ukf document
	 */
	private void validateAgainstSchema(String ukf) throws SAXException, IOException {
		// base factory
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

		// search version of BMP/eMP
		String schemaVersion = determine_eMP_Version(ukf);
		URL schemaUrl;
		// eMP detection takes precedence, and BMP is tried only if no iv attribute matches.
		if ((schemaVersion != null) && !schemaVersion.isEmpty()) {
			// For example iv="2.2.0" selects /com/jalmenex/life/client/xsd/emp2.2.0.xsd.
			schemaUrl = this.getClass().getResource(String.format("/com/jalmenex/life/client/xsd/emp%s.xsd", schemaVersion));
		} else {
			schemaVersion = determine_BMP_Version(ukf);
			if ((schemaVersion != null) && !schemaVersion.isEmpty()) {
				// For example v="26" selects bmp26.xsd.
				schemaUrl = this.getClass().getResource(String.format("/com/jalmenex/life/client/xsd/bmp%s.xsd", schemaVersion));
			} else {
				throw new BadArgumentException("Failed to determine BMP version");
			}
		}

		// check version
		if (schemaUrl == null) {
			// getResource returns null when no schema is bundled for the detected version.
			throw new BadArgumentException(String.format("Unknown eMP/BMP version: %s", schemaVersion));
		}

		// create schema and validate
		Schema schema = schemaFactory.newSchema(schemaUrl);
		Validator validator = schema.newValidator();
		// the document must not pull in external DTDs, entities or schemas
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		validator.validate(new SAXSource(new InputSource(new StringReader(ukf))));
	}

	/**
	 * Determine version of BMP
	 *
	 * @param ukf UKF input as {@link String}
	 *
	 * @return version (the number in the v attribute of the initial <MP tag)
	 */
	private String determine_BMP_Version(String ukf) {
		// [^<]* keeps the match inside the first MP tag. Case-insensitive, so "<mp" also matches.
		Pattern pattern = Pattern.compile("<MP[^<]*\\s+v=[\"'](\\d+)[\"']", Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(ukf);
		if (m.find()) {
			String version = m.group(1);
			LOG.debug("Determine medicationplan xml schema version: {}", version);
			return version;
		}

		return null;
	}

	/**
	 * Detect version of eMP
	 *
	 * @param ukf UKF input as {@link String}
	 *
	 * @return version (in example <AMTS:MP ... iv="2.2.0">) - the 2.2.0 is
	 *         returned
	 */
	private String determine_eMP_Version(String ukf) {
		// Each part must be a single digit, so "2.10.0" does not match and falls back to BMP
		// detection.
		Pattern pattern = Pattern.compile("<AMTS:MP[^<]*\\s+iv=[\"'](\\d\\.\\d\\.\\d)[\"']", Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(ukf);
		if (m.find()) {
			String version = m.group(1);
			LOG.debug("Determine electronic medicationplan xml schema version: {}", version);
			return version;
		}

		return null;
	}

}

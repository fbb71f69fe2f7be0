/*
 * Contract for looking up a Drug from an id and a name.
 */
package com.jalmenex.life.client.util.bmp;

import com.jalmenex.life.drug.dto.Drug;

public interface DrugResolver {
	Drug find(String id, String name);
}

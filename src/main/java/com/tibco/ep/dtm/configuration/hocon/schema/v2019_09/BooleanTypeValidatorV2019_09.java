package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.draft07.BooleanTypeValidatorDraft07;

/**
 * TypeValidator for booleans based on Draft Version 2019-09 of the JSON Schema specification.
 */
class BooleanTypeValidatorV2019_09 extends BooleanTypeValidatorDraft07 {
	
}

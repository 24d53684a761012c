package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.draft07.IntegerTypeValidatorDraft07;

/**
 * TypeValidator for integers based on Draft Version 2019-09 of the JSON Schema specification.
 */
class IntegerTypeValidatorV2019_09 extends IntegerTypeValidatorDraft07 {
	
}

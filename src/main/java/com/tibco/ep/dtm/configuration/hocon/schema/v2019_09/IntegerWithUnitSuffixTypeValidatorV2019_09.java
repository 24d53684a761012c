package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.draft07.IntegerWithUnitSuffixTypeValidatorDraft07;

/**
 * TypeValidator for integers with unit/suffix based on Draft Version 2019-09 of the JSON Schema specification.
 */
class IntegerWithUnitSuffixTypeValidatorV2019_09 extends IntegerWithUnitSuffixTypeValidatorDraft07 {
	
}

package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.draft07.NumberTypeValidatorDraft07;

/**
 * Draft 2019-09 Number type validation.
 */
class NumberTypeValidatorV2019_09 extends NumberTypeValidatorDraft07
{
    // The vast majority of the validation is handled by the base class...
}

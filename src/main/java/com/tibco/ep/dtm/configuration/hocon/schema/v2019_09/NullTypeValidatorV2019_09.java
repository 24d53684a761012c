package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.draft07.NullTypeValidatorDraft07;

/**
 * Null type validator.
 */
class NullTypeValidatorV2019_09 extends NullTypeValidatorDraft07
{

    //
    // All of the "real" work is handled in the base class. Note that we don't segregate (yet) by
    // version...
    //

}

/*
 * Draft-6 null validator that keeps the draft-4 null checks but wires in a
 * BaseTypeValidatorDraft06. The package-private constructor creates a fresh one, and the protected
 * constructor accepts one from a subclass.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.NullTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * The Draft-6 null validator.
 */
public class NullTypeValidatorDraft06 extends NullTypeValidatorDraft04 {


    NullTypeValidatorDraft06() {
        this(new BaseTypeValidatorDraft06() );
    }

    protected NullTypeValidatorDraft06(BaseTypeValidatorDraft06 baseTypeValidator) {
        super(baseTypeValidator);
        // The null check runs after super, so the superclass has already received the argument by
        // the time a null is rejected.
        BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
    }

}

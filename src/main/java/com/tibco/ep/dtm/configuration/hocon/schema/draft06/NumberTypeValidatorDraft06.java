/*
 * Draft-6 number validator that keeps the draft-4 number checks but delegates shared numeric logic
 * to a CommonNumberTypeValidatorDraft06. The package-private constructor creates a fresh one, and
 * the protected constructor accepts one from a subclass.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.NumberTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * The Draft-6 number validator.
 */
public class NumberTypeValidatorDraft06 extends NumberTypeValidatorDraft04 {


    NumberTypeValidatorDraft06() {
        this(new CommonNumberTypeValidatorDraft06() );
    }

    protected NumberTypeValidatorDraft06(CommonNumberTypeValidatorDraft06 commonNumberTypeValidator) {
        super(commonNumberTypeValidator);
        // Runs after super, so a null argument has already reached the draft-4 constructor before
        // it is rejected here.
        BasicUtils.assertNotNull("commonNumberTypeValidator", commonNumberTypeValidator);
    }

}

package com.sap.security.core.server.secstorefs;

import com.sap.exception.BaseException;
import com.sap.localization.LocalizableTextFormatter;

/**
* This is the base class for all exceptions of the security store file system.
*/



public class SecStoreFSException extends BaseException {


    /**
    * This method creates an object array. This is used in the constructors
    * of the sub classes because the super constructor needs it.
    * This method does not need arguments.
    * @return An object array for resource parameters.
    */
    
    static Object[] createObjectArray () {
        // Each overload wraps its arguments in the order given. That order fixes the message
        // placeholders for the token, so callers must pass parameters in that sequence.
        return new Object[] {
        };
    }
    
    /**
    * This method creates an object array. This is used in the constructors
    * of the sub classes because the super constructor needs it.
    * This method needs 1 argument.
    * @param param1 The first resource parameter.
    * @return An object array for resource parameters.
    */
    
    static Object[] createObjectArray (Object param1) {
        return new Object[] {
          param1
        };
    }
    
    /**
    * This method creates an object array. This is used in the constructors
    * of the sub classes because the super constructor needs it.
    * This method needs 2 arguments.
    * @param param1 The first resource parameter.
    * @param param2 The second resource parameter.
    * @return An object array for resource parameters.
    */
    
    static Object[] createObjectArray (Object param1, Object param2) {
        return new Object[] {
          param1, param2
        };
    }
    
    /**
    * This method creates an object array. This is used in the constructors
    * of the sub classes because the super constructor needs it.
    * This method needs 3 arguments.
    * @param param1 The first resource parameter.
    * @param param2 The second resource parameter.
    * @param param3 The third resource parameter.
    * @return An object array for resource parameters.
    */
    
    static Object[] createObjectArray (Object param1, Object param2, Object param3) {
        return new Object[] {
          param1, param2, param3
        };
    }
    
    /**
    * This is the constructor for BaseException. 
    */

    SecStoreFSException () {
        // Carries no localized text. Only the BaseException defaults apply.
        super ();
    }


    /**
    * This is the constructor for BaseException.
    * @param token The resource token that is message id in the resource file.
    * @param parameters The variable parameters for the message.
    */

    SecStoreFSException (String token, Object parameters[]) {
        // The token is looked up in the shared ResAcc bundle. The parameter count must match the
        // placeholders of that token.
        super (new LocalizableTextFormatter (ResAcc.getResourceAccessor(), token, parameters));
    }

    /**
    * This is the constructor for BaseException. 
    * @param cause The cause of the exception.
    */

    SecStoreFSException (Throwable cause) {
        // Without a token, the message comes from the cause as BaseException handles it.
        super (cause);
    }


    /**
    * This is the constructor for BaseException.
    * @param token The resource token that is message id in the resource file.
    * @param parameters The variable parameters for the message.
    * @param cause The cause of the exception.
    */

    SecStoreFSException (String token, Object parameters[], Throwable cause) {
        // Combines the localized token text with a root cause, so both appear in the exception
        // chain.
        super (new LocalizableTextFormatter (ResAcc.getResourceAccessor(), token, parameters), cause);
    }

}

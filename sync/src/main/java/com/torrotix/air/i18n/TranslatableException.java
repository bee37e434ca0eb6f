package com.torrotix.air.i18n;

import java.util.Locale;

/**
 * Runtime exception that keeps the raw message, its arguments and the locale current when it was
 * created. Arguments are filled in only when a message is read.
 */
public class TranslatableException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    private final String message;
    private final Object[] arguments;
    private final Locale locale;
    
    
    /**
     * a wrapper for an exception with a localized message.
     * use of %s in messages will be replaced in order with the
     * supplied arguments at the time the message is retrieved.
     * @param message the message to use, possibly localized
     * @param arguments
     */
    public TranslatableException( String message, Object...arguments ) {
        this.message = message;
        this.arguments = arguments;
        
        // Stays 400 unless setStatus changes it.
        this.status = 400;
        // The locale is captured here so that getTranslatedMessage translates for the thread that
        // raised the exception, even when the message is read later under another locale.
        this.locale = TranslateUtil.getInstance().getCurrentLocale();
    }
    
    /**
     * a wrapper for an exception with a localized message.
     * use of %s in messages will be replaced in order with the
     * supplied arguments at the time the message is retrieved.
     * @param message the message to use, possibly localized
     * @param arguments
     */
    public TranslatableException( String message, Throwable cause, Object... arguments ) {
        super(cause);
        this.message = message;
        this.arguments = arguments;
        
        this.status = 400;
        this.locale = TranslateUtil.getInstance().getCurrentLocale();
    }

    
    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // Substitutes the arguments into the raw message with no translation lookup.
        return TranslateUtil.getInstance().substituteWildcards(message, arguments);
    }
    
    
    public String getTranslatedMessage() {
        TranslateUtil tu = TranslateUtil.getInstance();
        Locale currentLocale = TranslateUtil.getInstance().getCurrentLocale();
        // Binds the captured locale only for the lookup and then restores the previous one. If the
        // thread had no locale bound, the default locale is bound afterwards rather than cleared.
        TranslateUtil.getInstance().setCurrentLocale(locale);
        String result = tu.getValue( message, arguments );
        TranslateUtil.getInstance().setCurrentLocale(currentLocale);
        return result;
    }

    
    /**
     * Set the HTTP status code appropriate for use with this exception.
     * @param status the HTTP status code
     * @return this exception, for chained use
     */
    public TranslatableException setStatus( int status ) {
        this.status = status;
        return this;
    }
    
    private int status;
    
    public int getStatus() {
        return status;
    }
}

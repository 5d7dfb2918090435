/*
 * Checked error for archive installs that carries one of three error codes with the message;
 * describe turns the code into a short prefix for reporting.
 */
package com.renrivik.hsy.core.archive;

public final class InstallException extends Exception
{
    public static final int FILE_NOT_FOUND = 1;
    public static final int GENERAL_EXCEPTION = 2;
    public static final int IO_EXCEPTION = 3;

    /**
     * 0 matches no constant, so the no-argument constructor makes describe() return "unknow "
     * followed by a null message.
     */
    private int errorType = 0;

    public InstallException(){}

    /**
     * Private, so callers that give a message always go through a public constructor that also
     * sets errorType.
     */
    private InstallException(String detailMessage)
    {
        super(detailMessage);
    }

    public InstallException(String detailMessage, int errorType)
    {
        this(detailMessage);
        this.errorType = errorType;
    }

    private InstallException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public InstallException(String detailMessage, Throwable throwable, int errorType)
    {
        this(detailMessage, throwable);
        this.errorType = errorType;
    }

    public final String describe()
    {
        switch (errorType)
        {
            case FILE_NOT_FOUND:
            {
                return "file not found";
            }
            case GENERAL_EXCEPTION:
            {
                return "others " + getMessage();
            }
            case IO_EXCEPTION:
            {
                return "io exception " + getMessage();
            }
            default:
            {
                return "unknow " + getMessage();
            }
        }
    }
}

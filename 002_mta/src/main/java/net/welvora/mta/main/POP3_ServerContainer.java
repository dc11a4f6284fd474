/*
 * Builds the POP3 listener container: init creates the configured number of POP3_ServerInstance
 * workers, each named after the container plus a numbered ID, adds them and starts the container
 * thread. Any failure while creating instances disposes the container and throws
 * InitializationException.
 */
package net.welvora.mta.main;

import de.norvania.util.InitializationException;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.util.Helper;

public class POP3_ServerContainer extends ServerSocketContainer
{
    public POP3_ServerContainer() throws Throwable
    {
        super("POP3");

        this.setThreadName("POP3-Container");

        this.init();

        this.resetThreadName();
    }

    protected String getBusyMessage()
    {
        // POP3 negative reply, starting with -ERR as the protocol requires.
        return "-ERR Too many users";
    }

    protected boolean init() throws Throwable
    {
        // Returns false without creating instances when the base setup fails; the constructor
        // ignores this result.
        if (super.init() == false)
        {
            return false;
        }

        try
        {
            for (int i = 0; i < this.intInstances; i++)
            {
                ServerInstance si = new POP3_ServerInstance(
                    this.strContainerName
                        + " "
                        + Helper.buildID(i
                            + 1, this.intInstances));


                this.addInstance(si);
            }
        }
        catch (InitializationException e)
        {
            this.dispose();
            throw new InitializationException();
        }
        catch (Throwable t)
        {
            Configuration.logContext.write(
                "? Unhandled exception during creating instances", t);
            this.dispose();
            throw new InitializationException();
        }
        this.kickThread();
        Configuration.logContext.write("# Created " + String.valueOf(this.intInstances) + " POP3 instances");
        return true;
    }
}

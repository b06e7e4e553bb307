/*
 * Turns a request into the Command for its queued action. Every command shares one connection
 * pool, config, ID helper, statement target factory, mapping helper and MMR shredder.
 * createCommand picks add, delete or a delete-then-add update, then wraps the choice. The wrapper
 * marks the request failed on a ProcessingException or RuntimeException and rethrows it.
 */
package com.brabelia.metamodels.db.model.processing.command;

import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderConfigSource;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.metamodels.db.model.processing.helper.IDHelper;
import com.brabelia.metamodels.db.model.processing.helper.ObjectToDBMappingHelper;
import com.brabelia.metamodels.db.model.statement.StatementTargetFactoryImpl;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.repository.EcoreModelShredder;

/**
 * Makes the command for a request's action: add (AddFileCommand), delete (DeleteFileCommand), or
 * update (a delete, then an add). A command that fails ends its request in state 5 with the error.
 */
public class CommandFactory {

    private final ConnectionPool pool;
    private final MetabaseRepositoryShredderConfigSource config;
    private final IDHelper helper;
    private final StatementTargetFactoryImpl targets;
    private final ObjectToDBMappingHelper mapping;
    private final EcoreModelShredder mmrShredder = new EcoreModelShredder();

    public CommandFactory(ConnectionPool pool, MetabaseRepositoryShredderConfigSource config, IDHelper helper, StatementTargetFactoryImpl targets) {
        this.pool = pool;
        this.config = config;
        this.helper = helper;
        this.targets = targets;
        this.mapping = new ObjectToDBMappingHelper(pool);
    }

    public Command createCommand(final MetabaseRepositoryShredderComponentRequest request) {
        final Command command;
        // The action comes from the queue key rather than from the request's own command type.
        int action = request.getShredderRequestKey().getAction();
        if (action == IndexingServiceModelActionRequest.ADD) {
            command = createAdd(request);
        } else if (action == IndexingServiceModelActionRequest.DELETE) {
            command = new DeleteFileCommand(pool, config, request, true, mmrShredder);
        } else {
            final DeleteFileCommand delete = new DeleteFileCommand(pool, config, request, false, mmrShredder);
            // During an update the delete step leaves the model in the MMR.
            delete.setDeleteFromMMR(false);
            final Command add = createAdd(request);
            command = new Command() {
                public void execute() throws ProcessingException {
                    // If the delete throws, the add is never run and the exception reaches the
                    // wrapper below.
                    delete.execute();
                    add.execute();
                }
            };
        }
        return new Command() {
            public void execute() throws ProcessingException {
                try {
                    // Errors are not caught here, so they pass through without marking the request
                    // failed.
                    command.execute();
                } catch (ProcessingException e) {
                    fail(request, e);
                    throw e;
                } catch (RuntimeException e) {
                    fail(request, e);
                    throw e;
                }
            }
        };
    }

    private Command createAdd(MetabaseRepositoryShredderComponentRequest request) {
        // Each add gets its own statement target, made from this request.
        AddFileCommand add = new AddFileCommand(request, helper, targets.createTarget(request), mapping, config);
        add.setMMRShredder(mmrShredder);
        return add;
    }

    private static void fail(MetabaseRepositoryShredderComponentRequest request, Exception e) {
        // A request that is already done or failed keeps its state and gets no second error.
        // Otherwise the error is added before the state change, so listeners told of state 5
        // already find it in getStatus.
        if (!request.isCompleted()) {
            request.addErrorStatus(e.getMessage(), e);
            request.setTransactionState(5);
        }
    }
}

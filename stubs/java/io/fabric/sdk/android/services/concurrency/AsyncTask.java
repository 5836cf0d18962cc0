// Stand-in for Fabric's concurrency AsyncTask: the platform AsyncTask, so tasks really run.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}

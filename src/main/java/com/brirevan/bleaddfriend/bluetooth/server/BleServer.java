/*
 * A single shared BLE GATT peripheral that lets one central write a payload in packets and then
 * streams prepared packets back to it as notifications. startGattServer opens the server and adds
 * the write service. onServiceAdded then adds the read/notify service and, after both succeed,
 * reports readiness through IServerCallback. Write requests, connections and sent-notification
 * events are handed to Role.sRole together with this instance. When the incoming payload is
 * complete, firstNotify schedules nextNotify on the executor given to prepare, so prepare must run
 * first. stopGattServer sets isStop, which makes every callback return early, and tears the server
 * down.
 */
package com.brirevan.bleaddfriend.bluetooth.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brirevan.bleaddfriend.bluetooth.Role;
import com.brirevan.bleaddfriend.bluetooth.data.PrepareData;
import com.brirevan.hardware.bluetooth.ble.util.BleDataUtils;
import com.brirevan.hardware.bluetooth.ble.util.BleUtils;
import com.brirevan.log.LogUtil;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Being an enum constant, the services and callbacks built in the constructor exist once and are
 * reused by every start and stop cycle.
 */
public enum BleServer {
    INSTANCE;

    private static final String TAG = "BleAddFriend_";

    @Nullable
    public String remoteAddress;
    @Nullable
    private BluetoothGattServer gattServer;
    @Nullable
    private IServerCallback mIServerCallback;
    @Nullable
    public IBleServerCallback bleServerCallback;


    /**
     * Built once in the constructor and re-added on every start, since stopGattServer only clears
     * services from the server object.
     */
    private final BluetoothGattCharacteristic notifyCharacteristic;

    private final BluetoothGattService gattServiceRead;
    private final BluetoothGattService gattServiceWrite;
    private final BluetoothGattCharacteristic writeCharacteristic;
    @Nullable
    public BluetoothDevice addFriendDevice;
    /**
     * Set when the tracked device disconnects, and makes nextNotify stop sending; reset by
     * startGattServer and after both services register.
     */
    private boolean mIsToInterrupt;
    /**
     * This file only clears it, on start and on disconnect; the disconnect handler returns early
     * while it is false.
     */
    public AtomicBoolean connected = new AtomicBoolean(false);
    public boolean isStop = false;
    /**
     * These static flags are reset by prepare; only bigDataHaveConnected is updated in this file.
     */
    public static boolean bigDataHaveSent = false;
    public static boolean bigDataHaveWriteRequest = false;
    public static boolean bigDataHaveConnected = false;
    /**
     * Counts successful registrations: at 1 the read service is added, at 2 readiness is reported
     * and the count returns to 0.
     */
    private int onServiceAddedNum = 0;
    /**
     * 用来标记是否已经处理过writeRequest
     */
    private boolean mFirstNotified = false;
    /**
     * Stays null until prepare runs; firstNotify uses it without a check.
     */
    private ExecutorService mExecutor;
    /**
     * Interrupted and cleared by interruptWaitingThread on every write request and on a counted
     * disconnect.
     */
    public Thread waitingThread;
    private PrepareData mPrepareData;
    /**
     * Index of the next packet for nextNotify; reset to 0 by firstNotify.
     */
    private int mPacketToBeWritten = 0;
    private final GetPacketFromCentral mGetPacketFromCentral;

    private final BluetoothGattServerCallback serverCallback;

    BleServer() {
        // write
        // app 层定义的 服务的UUID
        gattServiceWrite = new BluetoothGattService(UUID.fromString("00001802-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // 某一个服务下的对应的特征的UUID
        writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // writeType
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gattServiceWrite.addCharacteristic(writeCharacteristic);
        // read
        gattServiceRead = new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805F9b34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Gives the readable characteristic one unsigned byte of 0 at offset 0 before any packet
        // is placed in it.
        notifyCharacteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        gattServiceRead.addCharacteristic(notifyCharacteristic);

        // GetPacketFromCentral reports back through the strategy callback below, which can start
        // sending, deliver a message or drop the link.
        mGetPacketFromCentral = new GetPacketFromCentral(getIServerStrategyCallback());
        serverCallback = getBluetoothGattServerCallback();
    }

    @NonNull
    private BluetoothGattServerCallback getBluetoothGattServerCallback() {
        return new BluetoothGattServerCallback() {


            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                     BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                                     int offset, byte[] value) {
                // Runs before the isStop check, so a waiting thread is released even after the
                // server has been stopped.
                interruptWaitingThread();

                if (isStop) {
                    LogUtil.i(TAG + ":" , "isStop");
                    return;
                }
                if (bleServerCallback != null) {
                    bleServerCallback.serverOnWriteRequest();
                }

                // mFirstNotified is a boolean passed by value, so the role sees its state at the
                // moment of this request.
                Role.sRole.onServerWriteRequest(value,device,requestId,offset,mFirstNotified,bleServerCallback,mGetPacketFromCentral,gattServer,BleServer.this);
            }

            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                String address = device.getAddress();
                LogUtil.i(TAG + "Connection", BleDataUtils.formatPairs("status" , status , "newState" , newState , "address" , address));
                if (isStop) {
                    LogUtil.i(TAG + "Connection","isStop");
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    bigDataHaveConnected = true;
                    LogUtil.i(TAG + "Connection","connected");
                    Role.sRole.onServerConnected(device,gattServer,BleServer.this);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    bigDataHaveConnected = false;
                    LogUtil.i(TAG + "Connection","disconnected");
                    // A disconnect is only handled once while connected is true; compareAndSet
                    // clears the flag so a repeated disconnect event returns here.
                    if (!connected.get()) {
                        return;
                    }
                    connected.compareAndSet(true, false);
                    if (addFriendDevice != null) {
                        // Only the tracked device's disconnect halts the packet stream; the
                        // callback below is still told of disconnects from any device.
                        if (addFriendDevice.getAddress().equals(device.getAddress())) {
                            LogUtil.d(TAG + "Transmission", "stop current transmission");
                            mIsToInterrupt = true;
                        }
                    }
                    if (bleServerCallback != null) {
                        // The waiting thread is only interrupted here when a callback is
                        // registered.
                        interruptWaitingThread();
                        bleServerCallback.serverOnDisconnected(null);
                    }
                }
            }

            @Override
            public void onNotificationSent(BluetoothDevice device, int status) {
                LogUtil.i(TAG + ":", "onNotificationSent, status=" + status);
                if (isStop) {
                    LogUtil.i(TAG + ":", "isStop");
                    return;
                }
                // Passing the executor and this instance lets the role decide on the next step for
                // each completed notification.
                Role.sRole.onServerNotifySent(status,mExecutor,BleServer.this);

            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                LogUtil.i(TAG + ":", "onServiceAddedNum=" + onServiceAddedNum + ", onServiceAdded=" + service.getUuid());
                // A failed registration is not counted, so readiness is not reported for it.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                onServiceAddedNum++;
                // The read service is added only after the write service's registration completes,
                // so the two addService calls never overlap; the 200 ms pause runs on the callback
                // thread.
                if (onServiceAddedNum == 1) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The server may have been stopped during the pause.
                    BluetoothGattServer server = gattServer;
                    if (server != null) {
                        server.addService(gattServiceRead);
                    }
                }
                // Clearing isStop and mIsToInterrupt here re-enables callbacks and sending, and
                // resetting the count lets a later start count from zero again.
                if (onServiceAddedNum == 2) {
                    isStop = false;
                    mIsToInterrupt = false;
                    onServiceAddedNum = 0;
                    if (mIServerCallback != null) {
                        mIServerCallback.onServiceAddedSucceed();
                    }
                }
            }
        };
    }

    @NonNull
    private IServerStrategyCallback getIServerStrategyCallback() {
        return new IServerStrategyCallback() {
            @Override
            public void onWriteRequestFinish() {
                firstNotify();// 走到此处，代表所有数据已经接收完毕，可以开始发送数据
            }

            @Override
            public void serverReceiveMsg(String msg) {
                if (bleServerCallback != null) {
                    // isStop is raised before delivering the message, so callbacks arriving
                    // afterwards return early.
                    isStop = true;
                    bleServerCallback.serverOnMessageReceived(msg);
                }
            }

            @Override
            public void receivedInvalidData() {
                // Invalid incoming data ends the link to the tracked device; without a server or
                // tracked device nothing happens.
                if (gattServer != null && addFriendDevice != null) {
                    gattServer.cancelConnection(addFriendDevice);
                }
            }
        };
    }


    /**
     * Starts the outgoing stream at most once per server start: it resets the packet index,
     * obtains PrepareData and runs the first nextNotify 200 ms later on the executor.
     */
    public void firstNotify() {
        LogUtil.d(TAG + "Transmission", "mFirstNotified=" + mFirstNotified);
        if (mFirstNotified) {
            return;
        }
        mFirstNotified = true;
        mPacketToBeWritten = 0;
        mPrepareData = PrepareData.getInstance();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 相隔200ms再发送
                SystemClock.sleep(200);
                nextNotify();
            }
        });
    }


    public void interruptWaitingThread() {
        // After interrupting, the field is nulled, so a second call does nothing until a new
        // thread is stored.
        if (waitingThread != null && !waitingThread.isInterrupted()) {
            waitingThread.interrupt();
            waitingThread = null;
        }
    }

    /**
     * 分包发送大数据
     */
    public boolean nextNotify() {
        // Returns true while a packet was handed to the stack, and false when sending cannot
        // continue or the stream has ended.
        LogUtil.d(TAG +":", "x");

        // Example with 3 prepared packets: calls at index 0, 1 and 2 each send one packet and
        // return true; the call at index 3 equals the length, reports success and returns false.
        if (mPacketToBeWritten < mPrepareData.getPrepareDataForI3Len()) {
            LogUtil.i(TAG + "Transmission", "nextNotify continue");
            byte[] data = mPrepareData.getmToBeSentDataForI3(mPacketToBeWritten);
            LogUtil.i(TAG + "Transmission", BleDataUtils.toHex(data));
            notifyCharacteristic.setValue(data);
            // The index advances before the checks below, so a packet skipped for stop or
            // disconnect is not sent again by a later call.
            mPacketToBeWritten += 1;
            LogUtil.i(TAG + ":", "IsStop=" + isStop + " IsToInterrupt=" + mIsToInterrupt);
            if (gattServer == null) {
                return false;
            }
            if (isStop || mIsToInterrupt) {
                return false;
            }
            if (addFriendDevice == null) {
                return false;
            }
            if (!connected.get()) {
                return false;
            }
            try {
                // The false argument asks for a notification without acknowledgement; the returned
                // flag is only logged, so true is returned either way.
                boolean notifyFlag = gattServer.notifyCharacteristicChanged(addFriendDevice, notifyCharacteristic, false);
                LogUtil.i(TAG + "Transmission", "notifyFlag: " + notifyFlag);
            } catch (Exception e) {
                LogUtil.d(TAG + "Error", "nextNotify: " + e);
                return false;
            }
        } else if (mPacketToBeWritten == mPrepareData.getPrepareDataForI3Len()) {
            LogUtil.i(TAG + "Transmission", "nextNotify end");
            mGetPacketFromCentral.success();
            return false;
        }

        return true;
    }

    /**
     * 在监听连接之前做一些准备工作
     * @param executor 发送数据所用的线程池
     */
    public void prepare(ExecutorService executor) {
        LogUtil.d(TAG + ":", "server prepare");
        // Resets the static progress flags for a new session before storing the executor used by
        // firstNotify.
        bigDataHaveSent = false;
        bigDataHaveWriteRequest = false;
        bigDataHaveConnected = false;
        mExecutor = executor;
    }


    public void setBleServerCallback(@Nullable IBleServerCallback callback) {
        bleServerCallback = callback;
    }


    public void setIServerCallback(IServerCallback cb) {
        mIServerCallback = cb;
    }

    public interface IServerCallback {
        void onServiceAddedSucceed();
    }

    public void setRemoteAddress(@NonNull String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public boolean startGattServer(Context context) {
        LogUtil.i("Server" , "start");
        // Per-session state is cleared before opening, so a new session starts with no tracked
        // device, zero registrations and no stream started.
        addFriendDevice = null;
        remoteAddress = null;
        connected.set(false);
        onServiceAddedNum = 0;
        mIsToInterrupt = false;
        mFirstNotified = false;

        // serverCallback is registered here, so all events for this session arrive through it.
        gattServer = BleUtils.getBluetoothManager(context).openGattServer(context, serverCallback);
        if (gattServer != null) {
            boolean isAdded = gattServer.addService(gattServiceWrite);
            LogUtil.d(TAG + ":", "startGattServer: isAdded=" + isAdded);
            // Returns true even when addService reports false; readiness is signalled later only
            // through onServiceAdded.
            return true;
        } else {
            LogUtil.w(TAG + ":", "GattServer open failed");
            return false;
        }
    }


    public void stopGattServer() {
        LogUtil.i(TAG + "Finish" , "stop");
        // isStop is set first so callbacks arriving during teardown return early.
        isStop = true;
        if (gattServer != null) {
            // The tracked device is only disconnected and forgotten while connected is true.
            if (connected.get()) {
                if (addFriendDevice != null) {
                    LogUtil.i(TAG + "Finish" , "断开server");
                    gattServer.cancelConnection(addFriendDevice);
                    addFriendDevice = null;
                }
            }
            gattServer.clearServices();
            try {
                gattServer.close();
            } catch (Exception e) {
                LogUtil.e(TAG + "Error" , "关闭时系统出现空指针，这里直接捕获" , e);
            }
            gattServer = null;
        }
        // The partial payload buffer is cleared whether or not a server was open.
        mGetPacketFromCentral.cleanPayloadBuf();
    }
}

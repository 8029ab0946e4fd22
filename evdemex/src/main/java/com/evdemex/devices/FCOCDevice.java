package com.evdemex.devices;

import com.evdemex.utils.FCOCUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.EventListenerList;

/**
 *
 * Cette classe contient les élements spécifiques à tout type d'objet de communication.
 * Elle ne peut être utilisée telle quelle puisque certaines méthodes sont en fait
 * totalement redéfinies dans les sous-classes custom.
 *
 *
 */
public abstract class FCOCDevice implements Runnable {

    /* Statements */
    private static final byte ucGETINTERFACEINFOVERSION = 0x00;
    /**
     * The request frame and the reply checks both use these three values. Changing one changes
     * what the device is asked for and what is accepted back.
     */
    private static final byte ucSUBMENUGETINTERFACEINFO = 2;
    private static final byte ucGETINFO = 5;
    /* Objects */
    //Pour afficher les logs uniquement si l'utilisateur le spécifie (prise en compte immédiate)
    protected static boolean m_isDebugLogEnabled = false;
    /**
     * Updated only through fireComDevEvtOccured.
     */
    protected FCOEComState m_DeviceComState = FCOEComState.DISCONNECTED;        //Etat de communication de l'objet
    protected long m_lThreadLoopTime = 1000L;           //Time Sleep
    protected boolean m_isInterfaceComSupended = false;     //Dit si la communication est stoppée au niveau de la classe interface
    protected boolean m_isWaitingAnswer = false;            //Dit si l'on est en train d'attendre une réponse d'un device
    protected boolean m_isAutoreadSuspended = false;        //Dit si l'autolecture est suspendue
    //La liste des listeners
    protected EventListenerList m_ListenerList = new EventListenerList();
    //La liste des registres
    protected final Hashtable<String, FCOCRegisterBase> m_aRegistersList;
    //Le thread chargé de la communication
    protected final Thread m_ComThread;
    protected boolean m_isThreadEnabled = true;        //Dit si le thread est autorisé à tourner
    protected int m_nUniqueID = 0;       //Un ID unique permettant donc de différencier chaque objet d'un même type (ex : RS232[1] et RS232[2])
    //La liste de registres dont il faudra écrire les données
    protected final ConcurrentLinkedQueue<FCOCRegisterBase> m_WriteQueue = new ConcurrentLinkedQueue<>();
    //La liste des registres demandeurs qu'il faudra lire
    protected final ConcurrentLinkedQueue<CQueueElement> m_ReadQueue = new ConcurrentLinkedQueue<>();
    //La liste des registres ayant demandé une lecture via callback
    protected final ConcurrentLinkedQueue<CQueueElement> m_ReadCallbackQueue = new ConcurrentLinkedQueue<>();
    protected int m_nBufferSize;        //La taille du buffer utilisé pour stocker les données à lire ou à écrire
    protected int m_nParentMaxBufferSize;        //La taille de buffer maximale que peut utiliser le sous-device

    //Pour le getinterfacesinfo
    protected FCOIDeviceEvent m_DevInfoDevEvt;
    /**
     * Sixteen slots, filled in arrival order by receivedGetInterfacesInfo. Each parse starts from
     * index 0.
     */
    public FCOCInterfaceInfo[] m_aInterfacesInfo = new FCOCInterfaceInfo[16];

    public FCOCDevice(final int nNumberOfRegisters,
                      final int nBufferSize,
                      final long lThreadLoopTime,
                      final int nParentMaxBufferSize) {

        // A buffer of 49 bytes or less is rejected here only. setBufferSize applies any value as
        // given.
        if (nBufferSize < 50) {
            throw new IllegalArgumentException("Buffer size must be at least 50 bytes !");
        }

        //Instanciation de la liste contenant les registres
        m_aRegistersList = new Hashtable<>(nNumberOfRegisters);
        // The thread is created but not started here. run() is left to the subclass.
        m_ComThread = new Thread(this, "ComThread");
        //Copie de la taille du buffer
        m_nBufferSize = nBufferSize;
        //Copie du temps de sleep du thread de communication
        m_lThreadLoopTime = lThreadLoopTime;
        //Instanciation of the max parent buffer size
        m_nParentMaxBufferSize = nParentMaxBufferSize;
    }

    /**
     * Constructeur permettant de spécifier le temps loopé entre deux opérations de lecture de la liste.
     *
     * @param nNumberOfRegisters Le nombre de registres que contiendra la liste. Attention, il ne faut pas que la liste explose
     *
     * @param nBufferSize        La taille du buffer utilisé lors de la communication avec le serveur. Le buffer sera le
     *                           même pour l'émission et la réception
     * @param lThreadLoopTime    Le temps entre deux opérations de lecture de la liste, afin d'éviter une
     *                           communication trop rapide avec le serveur
     */
    public FCOCDevice(final int nNumberOfRegisters,
                      final int nBufferSize,
                      final long lThreadLoopTime) {
        // Without an explicit parent maximum, the device's own buffer size is used, so the parent
        // never shrinks it at construction.
        this(nNumberOfRegisters, nBufferSize, lThreadLoopTime, nBufferSize);
    }

    public FCOCDevice(final int nNumberOfRegisters,
                      final int nBufferSize) {
        this(nNumberOfRegisters, nBufferSize, 1000L, nBufferSize);
    }

    //Pour changer la taille du buffer du parent (ex RS232). La sauvegarde de cette taille sert à appeler les aux setBufferSize
    //du/des fils afin de ne pas utiliser un buffer trop grand (que ceux du/des fils).
    public void setMaxParentBufferSize(final int nParentMaxBufferSize) {
        // The buffer only shrinks, never grows back. For example, a buffer of 256 with a parent
        // maximum of 128 becomes 128, and a later maximum of 512 leaves it at 128.
        m_nParentMaxBufferSize = nParentMaxBufferSize;

        //Si la taille actuelle du buffer du devcie est plus grande, on change cette taille.
        if (m_nBufferSize > m_nParentMaxBufferSize) m_nBufferSize = m_nParentMaxBufferSize;
    }

    public void setBufferSize(final int nBufferSize) {
        //Changement de la taille du buffer
        m_nBufferSize = nBufferSize;
    }

    public int getBufferSize() {
        //Retour de la taille du buffer
        return m_nBufferSize;
    }

    public abstract void delete();

    public void addDeviceListener(final FCOIDeviceEvent DevListener) {
        //Ajout du listener à la liste
        m_ListenerList.add(FCOIDeviceEvent.class, DevListener);
    }

    public void removeDeviceListener(final FCOIDeviceEvent DevListener) {
        //Suppression du listener à la liste
        m_ListenerList.remove(FCOIDeviceEvent.class, DevListener);
    }

    public FCOIDeviceEvent[] getDeviceListeners() {
        return m_ListenerList.getListeners(FCOIDeviceEvent.class);
    }

    public void setInterfaceComSupendedState(final boolean isInterfaceComSupended) {
        //Suspension des communications au niveau interface
        m_isInterfaceComSupended = isInterfaceComSupended;
    }

    /**
     * The flag is static, so this switches debug logging for every device at once.
     */
    public void setDebugLogEnabled(final boolean isEnabled) {
        m_isDebugLogEnabled = isEnabled;
    }

    public void setAutoreadSupended(final boolean isSuspended) {
        m_isAutoreadSuspended = isSuspended;
    }

    public void setThreadLoopTime(final long lThreadLoopTime) {
        //Changement du temps de pause
        m_lThreadLoopTime = lThreadLoopTime;
        // Logged whether or not debug logging is enabled.
        System.out.println("Com thread sleep time changed to " + lThreadLoopTime + " ms.");
    }

    public long getThreadLoopTime() {
        //retour du temps de pause
        return m_lThreadLoopTime;
    }

    /**
     * Méthode permettant d'ajouter un registre à l'objet.
     *
     * @param szRegisterName      Le nom du registre à ajouter. Ce nom servira à le retrouver après.
     *
     * @param nRegisterAddress    L'adresse du registre. Attention de ne pas dépasser la limite d'adresse du type de registre
     *                            concerné.
     * @param nRegisterSize       La taille du registre. Attention de ne pas dépasser la limite de taille du type de registre
     *                            concerné.
     *
     * @param nRegisterAccessType Le type d'accès en écriture du registre. Ce type d'accès servira à définir les méthodes
     *                            possibles ensuite sur le registres.
     * @param nDataType           Le type de données géré par le Registre. Le cast des données au moment de l'écriture /
     *                            lecture dépend de ce type.
     * @param isAutoReadEnabled   Dit si le registre doit être automatiquement lu lors d'un autoread du device ou non.
     *
     * @throws IllegalArgumentException dans le cas où l'adresse ou la taille du registre ne correspond pas au type de device
     *                                  géré par l'objet (ex : taille de 4 pour un registre d'un ASIC 8 bits), ou si le type
     *                                  d'accès est incorrect (même raison qu'au dessus).
     */
    public void addRegister(final String szRegisterName,
                            final int nRegisterAddress,
                            final int nRegisterSize,
                            final int nRegisterAccessType,
                            final int nDataType,
                            final boolean isAutoReadEnabled,
                            final Object GeneralCallbackParameter) throws IllegalArgumentException {
        //Création d'un nouvel enregistrement
        FCOCRegisterBase NewRegister = new FCOCRegisterBase(nRegisterAddress, nRegisterSize, nRegisterAccessType, nDataType, isAutoReadEnabled, GeneralCallbackParameter);

        //Enregistrement dans la liste, en synchronisé.
        synchronized (m_aRegistersList) {
            // An existing register with the same name is replaced without notice. A null name
            // throws NullPointerException from Hashtable.
            m_aRegistersList.put(szRegisterName, NewRegister);
        }
    }

    public void addRegister(final String szRegisterName,
                            final int nRegisterAddress,
                            final int nRegisterSize,
                            final int nRegisterAccessType,
                            final int nDataType,
                            final boolean isAutoReadEnabled) throws IllegalArgumentException {
        addRegister(szRegisterName, nRegisterAddress, nRegisterSize, nRegisterAccessType, nDataType, isAutoReadEnabled, null);
    }

    /**
     * Méthode retournant si oui ou non un registre existe parmis la liste qui lui est associée (par rapport au nom).
     *
     * @param    szRegisterName    Le nom du registre à chercher
     * @param    nRegisterAddress  Reçoit l'adresse du registre (0 s'il n'est pas trouvé)
     *
     * @return Un booléen indiquant si oui ou non le registre a été trouvé
     */
    public boolean getRegisterAddress(final String szRegisterName, AtomicInteger nRegisterAddress) {
        FCOCRegisterBase Register = m_aRegistersList.get(szRegisterName);

        if (Register != null) {
            nRegisterAddress.set(Register.getAddress());
            return true;
        }

        nRegisterAddress.set(0);
        return false;
    }

    /**
     * Méthode permettant de retirer un registre donné de la liste. Attention, si le registre n'existe pas, il n'y a pas
     * d'exception.
     *
     * @param szRegisterName Le nom du registre à supprimer. Comme pour l'ajout, le nom sert de clef.
     *
     * @return L'objet Register supprimé, pour pouvoir réutiliser son contenu
     */
    public FCOCRegisterBase removeRegister(final String szRegisterName) {
        FCOCRegisterBase ReturnValue;

        synchronized (m_aRegistersList) {
            ReturnValue = m_aRegistersList.remove(szRegisterName);
        }

        // Null when no register has that name.
        return ReturnValue;
    }

    /**
     * Méthode permettant d'écrire dans la queue d'écriture un registre. Cela permet souvent d'appeler des fonctions
     * d'interface (reset d'un peripherique, ...).
     *
     * @param szRegisterName Le nom du registre à ajouter à la queue d'écriture
     *
     * @throws IllegalArgumentException En cas de problème quelconque sur le registre (non existant, ou non défini comme
     *                                  fonction, donc accessible en écriture de qq part)
     */
    public void call(final String szRegisterName) throws IllegalArgumentException {
        //Récupération du registre
        FCOCRegisterBase Register = getRegisterObject(szRegisterName);

        //Vérification de la compatibilité d'accès du registre (function = 0)
        if (Register.getAccesType() == FCOCRegisterBase.nAT_FCT) {
            //Ajout à la liste d'écriture. Pas besoin de définir les données (Fonction appelée sans param) ni de timeout,
            //celui par défaut sera utilisé.
            addElementToWriteQueue(Register);
        } else {
            // Only access type 0 can be called. No data is set before queuing.
            throw new IllegalArgumentException("Register " + szRegisterName + " is not a function.");
        }
    }

    /**
     * Méthode permettant d'écrire une valeur dans un registre donné
     *
     * @param szRegisterName Le nom du registre dans lequel écrire les données
     * @param Value          Les données à écrire sur le registre
     * @param isMandatory    Dit si l'écriture doit être inconditionelle. Si la valeur est à false, l'objet s'assure que
     *                       le registre donné n'est pas déjà dans la liste à écrire
     *
     * @throws IllegalArgumentException En cas de problème quelconque sur le registre (non existant, accès en lecture seule,
     *                                  ...)
     */
    public void setValue(final String szRegisterName,
                         final Object Value,
                         final boolean isMandatory) throws IllegalArgumentException {
        //Récupération du registre
        FCOCRegisterBase Register = getRegisterObject(szRegisterName);

        //Vérification de la compatibilité d'accès du registre (write = 2, read/write = 3)
        if ((Register.getAccesType() != FCOCRegisterBase.nAT_W) && (Register.getAccesType() != FCOCRegisterBase.nAT_RW))
            throw new IllegalArgumentException("Register " + szRegisterName + " is not writable.");

        //Si l'écriture n'est pas inconditionnelle, on vérifie que le registre n'est pas déjà dans la liste à écrire
        if (!(isWriteQueueContains(Register) && !isMandatory)) {
            //Mise à jour des données à écrire dans le registre
            Register.setDataToWrite(Value);
            //Ajout à la liste d'écriture. Pas besoin de définir le timeout
            // (celui par défaut sera utilisé).
            addElementToWriteQueue(Register);
        }
    }

    /**
     * Passes true, so the write is always queued. With false, a register already waiting keeps its
     * earlier data, and the new value is dropped.
     */
    public void setValue(final String szRegisterName, final Object Value) throws IllegalArgumentException {
        setValue(szRegisterName, Value, true);
    }

    public void getValue(final String szRegisterName) throws IllegalArgumentException {
        // Not forced and without a callback parameter, so a register already in the read queue is
        // skipped with a warning instead of an exception.
        getValue(szRegisterName, false, null);
    }

    /**
     * Méthode permettant de demander la lecture d'une valeur dans un registre donné. Pour retrouver la valeur, utiliser
     * getLastValueRead() du registre concerné (possible lors du callback).
     *
     * @param szRegisterName   Le nom du registre duquel lire la valeur
     * @param isForced         Si oui, la lecture se fait inconditionnellement. Autrement, si une lecture du registre est
     *                         déjà demandée par une fonction de ce type, cela est ignoré.
     * @param CallbackParameter L'objet __OPTIONNEL__ à fournir pour lors du callback du fireDataDevEvtOccured, si l'interface
     *                         graphique en a besoin.
     *
     * @throws IllegalArgumentException En cas de problème quelconque sur le registre (non existant, accès en écriture seule,
     *                                  ...)
     */
    public void getValue(final String szRegisterName,
                         final boolean isForced,
                         final Object CallbackParameter) throws IllegalArgumentException {
        //Récupération du registre
        FCOCRegisterBase Register = getRegisterObject(szRegisterName);

        //Vérification de la compatibilité d'accès du registre (read = 1, read/write = 3)
        if (Register.getAccesType() == FCOCRegisterBase.nAT_R || Register.getAccesType() == FCOCRegisterBase.nAT_RW) {
            //Si le registre n'est pas déjà dans la liste à lire alors que demandé en lecture (un registre
            //lu lors d'un autoread peut être en doublon)
            if (isForced || !isReadQueueContains(Register)) {
                //Ajout à la liste de lecture
                addElementToReadQueue(new CQueueElement(Register, CallbackParameter, true));
            } else
                System.out.println("Warning : Register " + szRegisterName + " already in read queue. Skipping.");
        } else {
            // Write-only and function registers end here.
            throw new IllegalArgumentException("Register " + szRegisterName + " is not readable.");
        }
    }


    public Object getLastValueRead(final String szRegisterName) throws IllegalArgumentException {
        //Récupération du registre
        FCOCRegisterBase Register = getRegisterObject(szRegisterName);

        //Verification de l'existence du registre écrit (si != FUNCTION)
        if (Register.getAccesType() != FCOCRegisterBase.nAT_FCT) {
            // Returns whatever the register last stored, which may be null if it was never read.
            return Register.getDataRead();
        } else {
            throw new IllegalArgumentException("Register " + szRegisterName + " is a function.");
        }
    }

    public Object getLastValueWritten(String szRegisterName) throws IllegalArgumentException {
        //Récupération du registre
        FCOCRegisterBase Register = getRegisterObject(szRegisterName);

        //Verification de l'existence du registre écrit (si != FUNCTION)
        if (Register.getAccesType() != FCOCRegisterBase.nAT_FCT) {
            return Register.getDataLastWritten();
        } else {
            throw new IllegalArgumentException("Register " + szRegisterName + " is a function.");
        }
    }

    /**
     * Retourne un tableau remplit par les infos sur les interfaces de communication, si ces dernières sont accessibles.
     *
     * @param isCreateRegisters   Dit si les registres nécessaires au traitement de la tâche n'existe pas, les ajouter.
     * @param Asker               Un objet (optionnel!) à donner de retour lors de la réponse.
     *
     * @return Un booléean indiquant si quelque chose s'est mal déroulé
     */
    public boolean askGetInterfaceInfo(final boolean isCreateRegisters, final Object Asker) {
        // Only the boolean result of getRegisterAddress is used here.
        AtomicInteger nAddress = new AtomicInteger();

        // m_isAutoCreated depends on FlashPointer alone. If FlashPointer had to be created, all
        // six register names are removed after the answer, even ones that already existed.
        CGetIntInfoPara CallbackPara = new CGetIntInfoPara(Asker, false);

        //Ajout du registre permettant de récupérer le FlashPointer s'il n'existe pas. De toute façon, si ce registre
        //n'est pas présent, on ne peut pas faire grand chose.
        if (!getRegisterAddress("FlashPointer", nAddress))
            if (isCreateRegisters) {
                // The 6-byte size matches the 6-byte frame written below. The other arguments must
                // stay consistent with the checks in setValue and getValue (FlashPointer is
                // read/write).
                addRegister("FlashPointer", 0x1C, 6, FCOCRegisterBase.nAT_RW, FCOCRegisterBase.nDT_ARRAY, false, new Boolean(true));
                CallbackPara = new CGetIntInfoPara(Asker, true);
            } else {
                System.out.println("Could not reach the <FlashPointer> register in the register list of the device");
                return false;
            }

        //Ajout du registre permettant de forcer l'envoi des données du registre datflash. De toute façon, si ce registre
        //n'est pas présent, cela ne marchera pas.
        if (!getRegisterAddress("ForceDataFlash", nAddress))
            if (isCreateRegisters) addRegister("ForceDataFlash", 0x1D, 0, FCOCRegisterBase.nAT_FCT, FCOCRegisterBase.nDT_ARRAY, false, new Boolean(true));
            else {
                System.out.println("Could not reach the <ForceDataFlash> register in the register list of the device");
                return false;
            }

        //Ajout des 4 registres 128 bits pour la récup' des données
        if (!getRegisterAddress("FlashData0", nAddress))
            if (isCreateRegisters)
                addRegister("FlashData0", 0x18, 16, FCOCRegisterBase.nAT_RW, FCOCRegisterBase.nDT_ARRAY, false, new Boolean(true));
            else {
                System.out.println("Could not reach the <FlashData0> register in the register list of the device");
                return false;
            }

        // -- REG1
        if (!getRegisterAddress("FlashData1", nAddress))
            if (isCreateRegisters)
                addRegister("FlashData1", 0x19, 16, FCOCRegisterBase.nAT_RW, FCOCRegisterBase.nDT_ARRAY, false, new Boolean(true));
            else {
                System.out.println("Could not reach the <FlashData1> register in the register list of the device");
                return false;
            }

        // -- REG2
        if (!getRegisterAddress("FlashData2", nAddress))
            if (isCreateRegisters)
                addRegister("FlashData2", 0x1A, 16, FCOCRegisterBase.nAT_RW, FCOCRegisterBase.nDT_ARRAY, false, new Boolean(true));
            else {
                System.out.println("Could not reach the <FlashData2> register in the register list of the device");
                return false;
            }

        // -- REG3
        if (!getRegisterAddress("FlashData3", nAddress))
            if (isCreateRegisters)
                addRegister("FlashData3", 0x1B, 16, FCOCRegisterBase.nAT_RW, FCOCRegisterBase.nDT_ARRAY, false, new Boolean(true));
            else {
                System.out.println("Could not reach the <FlashData3> register in the register list of the device");
                return false;
            }

        //Initialisation du tableau des caractëristiques
        for (int i = 0; i < m_aInterfacesInfo.length; i++) {
            // Cleared before sending, so getThisInterfaceInfo returns -1 until a new answer is
            // parsed and no entry from an earlier answer survives.
            m_aInterfacesInfo[i] = null;
        }

        //Ajout d'un listener dédié pour la réception des informations suite à l'appel getinterfaceinfo demandé, à la
        //place de celui d'une demande précédente.
        removeDeviceListener(m_DevInfoDevEvt);
        m_DevInfoDevEvt = new FCOIDeviceEvent() {
            @Override
            public void comDevEvtOccured(FCOCDevice Source, FCOEComState ComState) {
            }

            @Override
            public void dataDevEvtOccured(final FCOCDevice Source,
                                          final String szRegisterName,
                                          final Object Data,
                                          final FCOEDataEventType EvtType,
                                          final Object CallbackParameter) {
                if (EvtType == FCOEDataEventType.VALIDDATAEVENT) {
                    //L'action dépend de la réception des données de la part du device.
                    switch (szRegisterName) {

                        // -- FlashPointer
                        case "FlashPointer":
                            // The listener only reacts when the FlashPointer reply starts with the
                            // same two bytes as the request frame. Other registers and other first
                            // bytes are ignored.
                            Byte[] aucFlashPointer = (Byte[]) Data;

                            //Si l'on a bien les bonnes versions, c'est la réponse !
                            if (aucFlashPointer[0] == ucGETINFO && aucFlashPointer[1] == ucSUBMENUGETINTERFACEINFO)
                                receivedGetInterfacesInfo(CallbackParameter);
                            break;
                    }
                }
            }

            @Override
            public void autoreadRegAddedToQueue(FCOCDevice Source, String szRegisterName, Object CallbackParameter) {
            }


        };

        // The listener is registered before any request is queued so that the FlashPointer reply
        // cannot arrive unseen.
        addDeviceListener(m_DevInfoDevEvt);

        //Contruction de la trame.
        Byte[] aucSendBytes = {ucGETINFO, ucSUBMENUGETINTERFACEINFO, ucGETINTERFACEINFOVERSION, 0x00, 0x00, 0x00};

        //Ecriture de la trame dans le FlashPointer (seul moyen de transmettre une telle requête) et appel du registre de
        //requête de transmission.
        setValue("FlashPointer", aucSendBytes, true);
        // The frame must be in FlashPointer before ForceDataFlash is called. FlashPointer is read
        // back last and is the only read carrying CallbackPara, so the four FlashData reads are
        // already queued ahead of the one whose reply triggers parsing.
        call("ForceDataFlash");

        //Lecture des Registres qui vont acceuillir les données à la place du registre courant
        getValue("FlashData0", true, null);
        getValue("FlashData1", true, null);
        getValue("FlashData2", true, null);
        getValue("FlashData3", true, null);

        //Lecture du registre pour voir la version du logiciel de transmission présent sur le device. Le résultat est
        //catché dans le listener créé à cet effet.
        getValue("FlashPointer", true, CallbackPara);

        return true;
    }

    //Méthode dans laquelle s'effectue le traitement une fois la réponse du device reçue.
    public boolean receivedGetInterfacesInfo(final Object CallbackParameter) {
        AtomicInteger nAddress = new AtomicInteger();

        // The cast holds only when called with the CGetIntInfoPara built in askGetInterfaceInfo.
        // Any other object throws ClassCastException.
        CGetIntInfoPara CallbackPara = (CGetIntInfoPara) CallbackParameter;

        //Suppression du listener prévu pour l'appel à getInterfaceInfo
        removeDeviceListener(m_DevInfoDevEvt);
        // The one-shot listener is removed before the interface listeners are notified, so a reply
        // read again later does not trigger parsing a second time.
        m_DevInfoDevEvt = null;

        //Vérification de l'existence des registres nécessaires à contenir les données (vu que c'est fait dans askInterInfo,
        //si les registres n'existent pas, ils sont créés, donc ici il devraient exister).
        if (!getRegisterAddress("FlashData0", nAddress)) {
            System.out.println("Could not reach the <FlashData0> register in the register list of the device");
            return false;
        }

        if (!getRegisterAddress("FlashData1", nAddress)) {
            System.out.println("Could not reach the <FlashData1> register in the register list of the device");
            return false;
        }

        if (!getRegisterAddress("FlashData2", nAddress)) {
            System.out.println("Could not reach the <FlashData2> register in the register list of the device");
            return false;
        }

        if (!getRegisterAddress("FlashData3", nAddress)) {
            System.out.println("Could not reach the <FlashData3> register in the register list of the device");
            return false;
        }


        //Regroupement des données des 4 registres dans un seul tableau d'octets
        byte[] aucFlashData = new byte[64];
        int j = 0;

        // The four 16-byte FlashData registers are concatenated in order into the 64-byte array.
        // Byte 0 must hold the version, byte 1 the total length and byte 2 the submenu, which the
        // check below relies on.
        for (Byte b : (Byte[]) getLastValueRead("FlashData0")) aucFlashData[j++] = b;
        for (Byte b : (Byte[]) getLastValueRead("FlashData1")) aucFlashData[j++] = b;
        for (Byte b : (Byte[]) getLastValueRead("FlashData2")) aucFlashData[j++] = b;
        for (Byte b : (Byte[]) getLastValueRead("FlashData3")) aucFlashData[j++] = b;

        //Vérification, l'idéal étant que cela arrive bien comme ça.
        if (aucFlashData[0] != ucGETINTERFACEINFOVERSION || aucFlashData[2] != ucSUBMENUGETINTERFACEINFO) {
            System.out.println("The get interfaces info answer is not correct. Version : " + aucFlashData[0] + " instead of " + ucGETINTERFACEINFOVERSION + ", Submenu: " + aucFlashData[2] + " instead of " + ucSUBMENUGETINTERFACEINFO + ".");
            return false;
        }

        //Récupération des données dans le tableau.
        byte ucLength = aucFlashData[1];
        byte ucSubLength;
        int nInterfaceNumber = 0;

        // This only bounds the length against the 64 concatenated bytes. It is the sole size check
        // before the entry loop reads ahead of i.
        if (ucLength > aucFlashData.length) {
            System.out.println("The get interfaces info answer length is not correct. " + ucLength + " is bigger than " + aucFlashData.length + ".");
            return false;
        }

        // Entries start right after the three header bytes and stop before index ucLength, so
        // ucLength counts the header too. For example, a length of 7 with one entry of low nibble
        // 3 at index 3 covers bytes 3 to 6.
        for (int i = 3; i < ucLength; i++) {
            //Récupération de la longueur de l'interface concernée
            ucSubLength = (byte) (aucFlashData[i] & 0x0F);

            //En fonction, on remplit le tableau des interfaces.
            switch (ucSubLength) {
                // The low nibble of the entry's first byte tells how many bytes follow it. Case 3
                // passes bytes i to i+3, case 0 passes only the header byte.
                case 3:
                    m_aInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(
                            aucFlashData[i],
                            aucFlashData[i + 1],
                            aucFlashData[i + 2],
                            aucFlashData[i + 3] & 0xFF);
                    break;
                case 2:
                    m_aInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(
                            aucFlashData[i],
                            aucFlashData[i + 1],
                            aucFlashData[i + 2]);
                    break;

                case 1:

                    m_aInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(
                            aucFlashData[i],
                            aucFlashData[i + 1]);
                    break;

                case 0:
                    m_aInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(
                            aucFlashData[i]);
                    break;

                //Dans le cas où la taille max du buffer de com est plus long que 8 bits, on récupère celui-ci.
                default:
                    // -- 2 octets de taille (donc 4 digits en hexa à récup) -- //
                    int nMaxSize = (int) FCOCUtils.byteArrayLEToUnsignedInt(aucFlashData, i + 3, 2);

                    // Any low nibble of 4 to 15 lands here. The entry uses bytes i to i+2 plus the
                    // two-byte size at i+3 and i+4, read through FCOCUtils. The entry still
                    // advances by low nibble + 1, so a nibble of 4 spans i to i+4.
                    m_aInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(
                            aucFlashData[i],
                            aucFlashData[i + 1],
                            aucFlashData[i + 2],
                            nMaxSize);
            }

            // Together with the loop's own i++, this skips the header byte plus ucSubLength
            // payload bytes. For example, an entry at index 3 whose low nibble is 2 spans bytes 3
            // to 5, and the next entry starts at 6.
            i += ucSubLength;
        }

        //Une fois remplit, on appelle les listeners pour leur indiquer que les infos arrivent.
        Object[] listeners = getDeviceListeners();
        // Listeners are notified from the last one added to the first, as in the other fire
        // methods.
        for (int i = listeners.length - 1; i >= 0; i--)
            ((FCOIDeviceEvent) listeners[i]).interfaceInfoReceived(this, m_aInterfacesInfo, CallbackPara.m_CallerCallBackPara);

        //Si cela a été créé dans cet objet, on supprime ces registre
        if (CallbackPara.m_isAutoCreated) {
            // Runs only after the listeners have been notified, so they can still read the
            // FlashData registers during the callback.
            removeRegister("FlashPointer");
            removeRegister("ForceDataFlash");
            removeRegister("FlashData0");
            removeRegister("FlashData1");
            removeRegister("FlashData2");
            removeRegister("FlashData3");
        }

        return true;
    }

    //Retourne -1 si pas d'interface de com trouvée (m_aInterfacesInfo vide ou pas de dépendance à un autre device décelée)
    //Renvoie l'index de l'interface utilisée pour communiquer si m_aInterfacesInfo renseigné
    public int getThisInterfaceInfo() {
        //Retour de l'index ou -1 si aucune interface ne correspond
        for (int i = 0; i < m_aInterfacesInfo.length; i++) {
            FCOCInterfaceInfo IntInfo = m_aInterfacesInfo[i];

            // The first flagged entry wins. Null slots left after parsing are skipped.
            if (IntInfo != null && IntInfo.m_isTheInterfaceToCommunicate) return i;
        }

        return -1;
    }

    /**
     * Permet de modifier manuellement l'activation de l'auto-lecture sur un registre donné
     *
     * @param szRegisterName    Le nom du registre donné
     * @param isAutoReadEnabled Le nouvel état de l'auto read du registre
     */
    public void setAutoreadState(final String szRegisterName,
                                 final boolean isAutoReadEnabled) throws IllegalArgumentException {
        //Récupération du registre
        FCOCRegisterBase Register = getRegisterObject(szRegisterName);

        //Changement de l'auto-read du regsitre
        Register.setAutoReadEnabled(isAutoReadEnabled);
    }

    public abstract void removeSubDevice(String szSubDeviceName);
    public abstract FCOCDevice addSubDevice(
            final String szSubDeviceName,
            final int nSubDeviceCOMIndex,
            final int nSubDeviceBufferSize,
            final int nMaxParallelRegisterAccess) throws IOException;

    public abstract int getInterface();

    /**
     * Both queue checks here decide deduplication for setValue, getValue and autoread.
     * Implementations must compare by register so a duplicate is seen.
     */
    protected abstract void addElementToReadQueue(final CQueueElement oQueueElement);
    protected abstract void addElementToWriteQueue(final FCOCRegisterBase Register);
    /**
     * Also called while the register table lock is held from addAutoreadRegisterToQueue.
     */
    protected abstract boolean isReadQueueContains(final FCOCRegisterBase Register);
    protected abstract boolean isWriteQueueContains(final FCOCRegisterBase Register);

    /**
     * Méthode appelée par l'objet hérité dès que l'état de connection a été modifié
     *
     * @param Source   La source de l'évènement
     * @param ComState Le nouvel état de connection du device
     */
    protected void fireComDevEvtOccured(final FCOCDevice Source,
                                        final FCOEComState ComState) {
        // The state is stored before notifying, so listeners reading m_DeviceComState see the new
        // value.
        m_DeviceComState = ComState;

        Object[] listeners = getDeviceListeners();
        for (int i = listeners.length - 1; i >= 0; i--)
            ((FCOIDeviceEvent) listeners[i]).comDevEvtOccured(Source, ComState);

    }

    /**
     * Méthode appelée dès qu'un évènement de données a été généré
     *
     * @param Source            La source de l'évènement
     * @param szRegisterName    Le nom du registre sur lequel l'évènement a été généré
     * @param Data              Les nouvelles données du registre
     * @param EvtType           Le type d'évènement
     * @param CallbackParameter La référence sur l'objet de l'interface graphique qui va catcher cela (facultatif)
     */
    protected void fireDataDevEvtOccured(final FCOCDevice Source,
                                         final String szRegisterName,
                                         final Object Data,
                                         final FCOEDataEventType EvtType,
                                         final Object CallbackParameter) {

        Object[] listeners = getDeviceListeners();
        for (int i = listeners.length - 1; i >= 0; i--)
            ((FCOIDeviceEvent) listeners[i]).dataDevEvtOccured(Source, szRegisterName, Data, EvtType, CallbackParameter);

    }

    /**
     * Cette méthode s'occupe de d'ajouter les Registres avec l'autoread à la liste des registres à lire, si bien entendu
     * il n'y sont pas déjà.
     */
    protected void addAutoreadRegisterToQueue() {
        // While suspended, nothing is queued and no autoreadRegAddedToQueue event is raised.
        // Registers already queued stay queued.
        if (m_isAutoreadSuspended) return;

        synchronized (m_aRegistersList) {
            for (Map.Entry<String, FCOCRegisterBase> RegEntry : m_aRegistersList.entrySet()) {
                FCOCRegisterBase RegisterItem = RegEntry.getValue();

                //Si l'autoread est activé, que le registre est "lisible" et qu'il n'est pas déjà dans la liste des choses
                //à lire
                if (RegisterItem.isAutoReadEnabled() &&
                        (RegisterItem.getAccesType() == FCOCRegisterBase.nAT_R ||
                                RegisterItem.getAccesType() == FCOCRegisterBase.nAT_RW) &&
                        !isReadQueueContains(RegisterItem)) {
                    // The register's general callback parameter is used here, not a per-request
                    // one, because autoread has no caller.
                    Object CallbackPara = RegisterItem.getGeneralCallbackParameter();
                    //Ajout à la liste de lecture, en indiquant que la donnée doit être lue !
                    addElementToReadQueue(new CQueueElement(RegisterItem, CallbackPara, true));

                    //Appel aux listeners pour les mettre au courant
                    Object[] listeners = getDeviceListeners();
                    // Listeners run while the register table lock is held. A listener that adds or
                    // removes a register on this thread changes the table during the entry-set
                    // iteration, which makes the iterator throw ConcurrentModificationException.
                    for (int i = listeners.length - 1; i >= 0; i--)
                        ((FCOIDeviceEvent) listeners[i]).autoreadRegAddedToQueue(this, RegEntry.getKey(), CallbackPara);
                }
            }
        }
    }

    /**
     * Méthode permettant de récupérer l'objet FCOCRegisterBase dont le nom a été donné en paramètres, si bien entendu il
     * existe parmis la liste.
     *
     * @param szRegisterName Le nom du registre duquel récupérer l'objet
     *
     * @return L'objet FCOCRegisterBase demandé
     *
     * @throws IllegalArgumentException Si le registre n'existe pas
     */
    protected FCOCRegisterBase getRegisterObject(final String szRegisterName) throws IllegalArgumentException {
        synchronized (m_aRegistersList) {
            //Verification sur l'existence du registre
            if (m_aRegistersList.containsKey(szRegisterName)) {
                // containsKey and get run under the same lock as add and remove, so the register
                // cannot vanish between the two calls. A null name throws NullPointerException
                // from Hashtable rather than IllegalArgumentException.
                return m_aRegistersList.get(szRegisterName);
            } else
                throw new IllegalArgumentException("Register " + szRegisterName + " not found.");
        }
    }

    protected String getKeyFromValue(final Object Value, final Hashtable<String, ?> aList) {
        // Locks the Hashtable's own monitor, which is the same lock the register methods use when
        // given m_aRegistersList. The first matching key in enumeration order is returned, and
        // that order is unspecified.
        synchronized (aList) {
            Enumeration<String> EKeys = aList.keys();
            Object ValueItem;
            String szKey = "";

            //On fait le tour de la liste et on compare chaque entrée avec l'élément cherché. S'il y est équivalent,
            //On renvoie la clé correspondante.
            while (EKeys.hasMoreElements()) {
                szKey = EKeys.nextElement();
                ValueItem = aList.get(szKey);

                if (ValueItem != null && ValueItem.equals(Value)) return szKey;
            }
        }

        // Null when no value matches, including when Value itself is null.
        return null;
    }

    /**
     * @return le nouvel offset en cas de succès, -1 en cas d'échec
     */
    protected abstract int fillBufferWithData(final FCOCRegisterBase Register, final byte[] aucBuffer, final int nBufferOffset);

    protected abstract int getDataFromBuffer(final FCOCRegisterBase Register, final byte[] aucBuffer, final int nBufferOffset);

    /**
     * Le thread de communication avec le device. Dans cette partie, on ne traitera que des problèmes de communication avec
     * le device, et en aucun cas des problèmes de transformation des données.
     */
    @Override
    public abstract void run();

    /**
     * Un élément de la queue de lecture / écriture qui comprend :
     * <ul>
     * <li> Un registre
     * <li> Un objet à fournir au fireDataDevEvtOccured
     * </ul>
     */
    protected class CQueueElement {
        public FCOCRegisterBase m_Register;
        public Object m_CallbackParameter;
        /**
         * Stays -1 until the subclass assigns a frame identifier.
         */
        public int m_nFrameID = -1;        //Par défaut, l'identifiant de la frame n'est pas assigné.
        public boolean m_isReadRequest = true;

        public CQueueElement(final FCOCRegisterBase Register,
                             final Object CallbackParameter) {
            // Defaults isReadRequest to false, overriding the field's initial true. The
            // three-argument form is the one used for reads.
            this(Register, CallbackParameter, false);
        }

        public CQueueElement(final FCOCRegisterBase Register,
                             final Object CallbackParameter,
                             final boolean isReadRequest) {
            m_Register = Register;
            m_CallbackParameter = CallbackParameter;
            m_isReadRequest = isReadRequest;
        }
    }

    protected class CGetNextPacketResult {
        public int m_nBufferOffset = 0;
        public int m_nExpectedReturnBufSize = 0;
        public boolean m_isNotFinished = false;
        public Object m_Source = null;

        /**
         * Leaves offset and size at 0, the flag false and the source null.
         */
        public CGetNextPacketResult() {
        }

        public CGetNextPacketResult(final int nBufferOffset, final int nExpectedReturnBufSize, final boolean isNotFinished, final FCOCDevice Source) {
            m_nBufferOffset = nBufferOffset;
            m_nExpectedReturnBufSize = nExpectedReturnBufSize;
            m_isNotFinished = isNotFinished;
            m_Source = Source;
        }
    }


    /**
     * Classe utilisée pour faire transiter l'information relative au callback de récupération d'informations sur les
     * interfaces de communication du device.
     */
    private class CGetIntInfoPara {
        /**
         * Handed back to interfaceInfoReceived as given, and may be null.
         */
        public Object m_CallerCallBackPara;        //Le paramètre fournit par l'objet appelant initialement
        /**
         * True only when FlashPointer was created by askGetInterfaceInfo.
         */
        public boolean m_isAutoCreated;        //Dit si les registres définies pour le getinfointerface ont été crées par-ici

        public CGetIntInfoPara(final Object CallerCallBackPara, boolean isAutoCreated) {
            m_CallerCallBackPara = CallerCallBackPara;
            m_isAutoCreated = isAutoCreated;
        }
    }
}

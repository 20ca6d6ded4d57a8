/*
 * ComQuest's back-office editor windows (Ext JS 4.2), opened by the editor tags' links: the form designer, the
 * question and page numbering, the question dependency rules, the targets with their filters and the survey's
 * generators, over the ajax/ComQuestData/<event> handlers.
 */
Ext.ns('comquest');

/** The question types that CustomForm draws; a Group or RadioGroup holds inner questions. */
comquest.questionTypes = [['Text', 'Text'], ['RichText', 'Rich text'], ['Number', 'Number'], ['Date', 'Date'], ['Check', 'Check box'],
	['Radio', 'Single choice'], ['ComboBox', 'Drop-down list'], ['CheckList', 'Check list'], ['Group', 'Group'],
	['RadioGroup', 'Single choice group'], ['StaticHTML', 'Static HTML']];

comquest.numberTypes = [['N', 'Numbers'], ['L', 'Letters'], ['R', 'Roman numerals']];

/** Every value the form handler reads, by kind of item, for the ones an item lacks (it reads a null text as "null"). */
comquest.formDefaults = {
	form: {id: 0, title: '', autoNumber: false, autoNumberTemplate: '', autoNumberType: 'N', autoNumberDynamic: false, pageMode: 'P'},
	page: {id: 0, title: '', description: '', position: 0},
	question: {id: 0, title: '', description: '', tip: '', help: '', type: 'Text', typeConfig: '', autoFillExpression: '', isActive: 'Y',
		isMandatory: 'N', isReadonly: 'N', autoNumber: false, autoNumberIndentQuestions: false, autoNumberShowParent: false,
		autoNumberUnindentLevels: 0, style: '', isValidateResponse: 'N', minValidResponses: 0, maxValidResponses: 0, businessUid: '',
		regExpression: null, minimumLimit: null, maximumLimit: null, position: 0, lov_id: 0}
};

comquest.complete = function(item, kind) {
	Ext.Object.each(comquest.formDefaults[kind == 'inner' ? 'question' : kind], function(key, value) {
		if (item[key] == null)
			item[key] = value;
	});
	return item;
};

/** Calls an event of ComQuestData and hands its decoded answer to the callback; a failure is shown instead. */
comquest.request = function(event, config, callback) {
	Ext.Ajax.request(Ext.apply({
		url: 'ajax/ComQuestData/' + event,
		callback: function(options, success, response) {
			var answer = Ext.decode(response.responseText, true);
			if (success && !(answer && answer.success === false))
				callback(answer);
			else
				Ext.Msg.alert('Error', answer && answer.message || response.statusText);
		}
	}, config));
};

/** A store over a grid event of ComQuestData: it lists with GET and writes each change with POST, PUT or DELETE. */
comquest.store = function(event, params, fields, config) {
	return Ext.create('Ext.data.Store', Ext.apply({
		fields: fields,
		autoLoad: true,
		proxy: {
			type: 'rest',
			url: 'ajax/ComQuestData/' + event,
			extraParams: params,
			limitParam: false,
			reader: {type: 'json', root: 'data', totalProperty: 'total', useSimpleAccessors: true},
			writer: {type: 'json', writeAllFields: false},
			listeners: {
				exception: function(proxy, response) {
					var answer = Ext.decode(response.responseText, true);
					Ext.Msg.alert('Error', answer && answer.message || response.statusText);
				}
			}
		}
	}, config));
};

/** The form designer: the form's pages, questions and inner questions in a tree, the chosen one's details beside it. */
Ext.define('comquest.FormEditWindow', {
	extend: 'Ext.window.Window',
	title: 'Form designer',
	width: 900,
	height: 600,
	layout: 'border',
	maximizable: true,
	closeAction: 'hide',
	formID: null,
	protectedEditMode: false,

	initComponent: function() {
		var me = this, fixed = me.protectedEditMode;
		var lovs = comquest.store('lovs', {}, ['id', 'description'], {
			listeners: {load: function(store) { store.insert(0, {id: 0, description: '(none)'}); }}
		});
		me.tree = Ext.create('Ext.tree.Panel', {
			region: 'west',
			width: 320,
			split: true,
			store: Ext.create('Ext.data.TreeStore', {fields: ['text', 'kind', 'item'], root: {text: '', children: []}}),
			listeners: {select: function(tree, node) { me.selectNode(node); }}
		});
		// each field shows for the kinds of item it names
		me.details = Ext.create('Ext.form.Panel', {
			region: 'center',
			bodyPadding: 10,
			autoScroll: true,
			defaults: {anchor: '100%', labelWidth: 140},
			items: [
				{xtype: 'textfield', name: 'title', fieldLabel: 'Title', kinds: 'form page question inner'},
				{xtype: 'combo', name: 'pageMode', fieldLabel: 'Pages', kinds: 'form', editable: false,
					store: [['P', 'One page a step'], ['S', 'All pages at once']]},
				{xtype: 'textarea', name: 'description', fieldLabel: 'Description', kinds: 'page question inner'},
				{xtype: 'combo', name: 'type', fieldLabel: 'Type', kinds: 'question inner', editable: false, readOnly: fixed,
					store: comquest.questionTypes},
				{xtype: 'textarea', name: 'typeConfig', fieldLabel: 'Options (one a line)', kinds: 'question inner'},
				{xtype: 'combo', name: 'lov_id', fieldLabel: 'List of values', kinds: 'question', editable: false, store: lovs,
					queryMode: 'local', valueField: 'id', displayField: 'description'},
				{xtype: 'textfield', name: 'tip', fieldLabel: 'Tip', kinds: 'question inner'},
				{xtype: 'textfield', name: 'help', fieldLabel: 'Help', kinds: 'question inner'},
				{xtype: 'checkbox', name: 'isMandatory', fieldLabel: 'Mandatory', kinds: 'question inner'},
				{xtype: 'checkbox', name: 'isReadonly', fieldLabel: 'Read-only', kinds: 'question inner'},
				{xtype: 'checkbox', name: 'isActive', fieldLabel: 'Active', kinds: 'question inner'},
				{xtype: 'numberfield', name: 'minimumLimit', fieldLabel: 'Minimum (size or choices)', kinds: 'question'},
				{xtype: 'numberfield', name: 'maximumLimit', fieldLabel: 'Maximum (size or choices)', kinds: 'question'},
				{xtype: 'textfield', name: 'style', fieldLabel: 'Style (::style1:: to ::style5::)', kinds: 'question inner'}
			]
		});
		me.items = [me.tree, me.details];
		me.tbar = [
			{text: 'Add page', itemId: 'addPage', hidden: fixed, handler: function() { me.addNode('page'); }},
			{text: 'Add question', itemId: 'addQuestion', hidden: fixed, handler: function() { me.addNode('question'); }},
			{text: 'Add question to the group', itemId: 'addInner', hidden: fixed, handler: function() { me.addNode('inner'); }},
			{text: 'Up', itemId: 'up', hidden: fixed, handler: function() { me.moveNode(-1); }},
			{text: 'Down', itemId: 'down', hidden: fixed, handler: function() { me.moveNode(1); }},
			{text: 'Delete', itemId: 'delete', hidden: fixed, handler: function() { me.removeNode(); }}
		];
		me.buttons = [
			{text: 'Save', itemId: 'save', handler: function() { me.save(); }},
			{text: 'Close', handler: function() { me.close(); }}
		];
		me.callParent();
		me.reloadForm();
	},

	/** Reads the form again from the database (a new form when no formID is set). */
	reloadForm: function() {
		var me = this;
		if (me.formID)
			comquest.request('form', {method: 'GET', params: {id: me.formID}}, function(answer) { me.loadForm(answer.data); });
		else
			me.loadForm(null);
	},

	loadForm: function(form) {
		var me = this, root = me.tree.getStore().setRootNode(me.toNode(comquest.complete(form || {}, 'form'), 'form'));
		me.node = null;
		me.selectNode(root);
		me.tree.getSelectionModel().select(root, false, true);
	},

	/** A tree node of an item and of its children, in their order. */
	toNode: function(item, kind) {
		var me = this, childKind = {form: 'page', page: 'question', question: 'inner'}[kind];
		var children = Ext.Array.sort((kind == 'form' ? item.questionPages : item.questions) || [], function(a, b) {
			return a.position - b.position || a.id - b.id;
		});
		return {text: me.label(item), kind: kind, item: item, expanded: true, loaded: true, leaf: kind == 'inner', children: Ext.Array.map(children, function(child) {
			return me.toNode(child, childKind);
		})};
	},

	label: function(item) {
		return Ext.String.htmlEncode(Ext.util.Format.stripTags(item.title)) || '(' + (item.type || 'form') + ')';
	},

	selectNode: function(node) {
		var me = this, item = node.get('item'), kind = node.get('kind');
		me.commit();
		me.node = node;
		me.details.getForm().getFields().each(function(field) {
			var value = item[field.name];
			field.setVisible(field.kinds.indexOf(kind) >= 0);
			field.setValue(field.name == 'typeConfig' ? (value || '').split('|||').join('\n') : field.isCheckbox ? value == 'Y' : value);
		});
	},

	/** Puts the shown details into the item being edited. */
	commit: function() {
		var me = this, node = me.node;
		if (!node)
			return;
		var item = node.get('item'), kind = node.get('kind');
		me.details.getForm().getFields().each(function(field) {
			var value = field.getValue();
			if (field.kinds.indexOf(kind) >= 0)
				item[field.name] = field.name == 'typeConfig' ? value.split(/\r?\n/).join('|||') : field.isCheckbox ? (value ? 'Y' : 'N') : value;
		});
		node.set('text', me.label(item));
	},

	/** Adds a page, a question to the chosen page, or an inner question to the chosen group. */
	addNode: function(kind) {
		var me = this, depth = {page: 1, question: 2, inner: 3}[kind], parent = me.node || me.tree.getRootNode();
		me.commit();
		while (parent.getDepth() >= depth)
			parent = parent.parentNode;
		if (parent.getDepth() != depth - 1 || (kind == 'inner' && !/Group$/.test(parent.get('item').type)))
			return Ext.Msg.alert('Add', kind == 'inner' ? 'Choose a question of type Group first.' : 'Choose a page first.');
		var node = parent.appendChild(me.toNode(comquest.complete({title: 'New ' + (kind == 'page' ? 'page' : 'question')}, kind), kind));
		parent.expand();
		me.tree.getSelectionModel().select(node);
	},

	/** Moves the chosen page or question one place up or down among its siblings. */
	moveNode: function(step) {
		var me = this, node = me.node, parent = node && node.parentNode;
		if (!parent)
			return;
		var index = parent.indexOf(node);
		if (index + step >= 0 && index + step < parent.childNodes.length) {
			parent.insertChild(step < 0 ? index - 1 : index + 2, node);
			me.tree.getSelectionModel().select(node);
		}
	},

	/** Removes the chosen page or question; a saved one is deleted by the next save. */
	removeNode: function() {
		var me = this, node = me.node, parent = node && node.parentNode;
		if (!parent)
			return;
		var item = parent.get('item');
		item.removed = (item.removed || []).concat(me.deletions(node));
		me.node = null;
		node.remove();
		me.tree.getSelectionModel().select(parent);
	},

	/** The entries that delete a saved item: first its saved children (in an update of it), then the item itself. */
	deletions: function(node) {
		var me = this, item = node.get('item'), children = item.removed || [];
		if (!item.id)
			return [];
		node.eachChild(function(child) { children = children.concat(me.deletions(child)); });
		if (!children.length)
			return [{id: item.id, forDeletion: true}];
		var update = comquest.complete(Ext.apply({}, item), node.get('kind'));
		delete update.removed;
		update.questions = children;
		return [update, {id: item.id, forDeletion: true}];
	},

	/** The item of a node for the form handler: its children in the tree's order, then the deleted ones. */
	toJSON: function(node) {
		var me = this, item = comquest.complete(Ext.apply({}, node.get('item')), node.get('kind')), children = [];
		node.eachChild(function(child) { children.push(Ext.apply(me.toJSON(child), {position: children.length + 1})); });
		item[node.get('kind') == 'form' ? 'questionPages' : 'questions'] = children.concat(item.removed || []);
		delete item.removed;
		return item;
	},

	/** Saves the whole form (POST for a new form, PUT for a saved one) and shows it as saved. */
	save: function() {
		var me = this;
		me.commit();
		comquest.request('form', {method: me.formID ? 'PUT' : 'POST', params: me.formID ? {id: me.formID} : null,
			jsonData: me.toJSON(me.tree.getRootNode())}, function(answer) {
			// the tag's field (the window's id less "Editcomp") and its description take the saved form
			var field = Ext.getDom(me.getId().replace(/Editcomp$/, '')), desc = Ext.getDom(me.getId().replace(/Editcomp$/, 'desc'));
			me.formID = answer.data.id;
			if (field)
				field.value = me.formID;
			if (desc)
				desc.value = answer.data.title;
			me.loadForm(answer.data);
		});
	}
});

/** The numbering of a form: its own numbering settings, and the numbering options and numbers of its pages and questions. */
Ext.define('comquest.FormNumberingWindow', {
	extend: 'Ext.window.Window',
	title: 'Question and page numbering',
	width: 1000,
	height: 600,
	layout: 'border',
	maximizable: true,
	closeAction: 'hide',
	formID: null,

	initComponent: function() {
		var me = this, params = {formID: me.formID};
		var typeColumn = {text: 'Type', dataIndex: 'autoNumberType', width: 110, editor: {xtype: 'combo', store: comquest.numberTypes, editable: false},
			renderer: function(value) { var type = Ext.Array.findBy(comquest.numberTypes, function(t) { return t[0] == value; }); return type ? type[1] : ''; }};
		var check = function(text, name) { return {xtype: 'checkcolumn', text: text, dataIndex: name, width: 80}; };
		var number = function(text, name) { return {text: text, dataIndex: name, width: 80, editor: {xtype: 'numberfield', minValue: 0}}; };
		me.settings = Ext.create('Ext.form.Panel', {
			region: 'north',
			bodyPadding: 10,
			layout: 'hbox',
			defaults: {margin: '0 20 0 0'},
			items: [
				{xtype: 'checkbox', name: 'autoNumber', boxLabel: 'Number the form'},
				{xtype: 'combo', name: 'autoNumberType', fieldLabel: 'Type', labelWidth: 40, editable: false, store: comquest.numberTypes},
				{xtype: 'textfield', name: 'autoNumberTemplate', fieldLabel: 'HTML template', emptyText: '${number}'},
				{xtype: 'checkbox', name: 'autoNumberDynamic', boxLabel: 'Number while filling'}
			]
		});
		me.pageGrid = Ext.create('Ext.grid.Panel', {
			id: me.getId() + 'PageNumberingGrid',
			title: 'Pages',
			region: 'west',
			width: 420,
			split: true,
			plugins: [{ptype: 'cellediting', clicksToEdit: 1}],
			store: comquest.store('formpagesnumbering', params, ['id', 'title', 'position', {name: 'autoNumber', type: 'boolean'}, 'autoNumberType',
				{name: 'autoNumberIndentQuestions', type: 'boolean'}, 'autoNumberResult'], {autoSync: true, sorters: 'position'}),
			columns: [{text: 'Page', dataIndex: 'title', flex: 1}, check('Numbered', 'autoNumber'), typeColumn, check('Indent questions', 'autoNumberIndentQuestions'),
				{text: 'Number', dataIndex: 'autoNumberResult', width: 70}]
		});
		me.questionGrid = Ext.create('Ext.grid.Panel', {
			id: me.getId() + 'QuestionNumberingGrid',
			title: 'Questions',
			region: 'center',
			plugins: [{ptype: 'cellediting', clicksToEdit: 1}],
			store: comquest.store('formquestionnumbering', params, ['id', 'displayField', 'orderByField', 'typeDesc', 'questionPage.title',
				{name: 'autoNumber', type: 'boolean'}, 'autoNumberType', {name: 'autoNumberIndentQuestions', type: 'boolean'},
				{name: 'autoNumberIndentNext', type: 'boolean'}, {name: 'autoNumberUnIndentNext', type: 'boolean'},
				{name: 'autoNumberUnindentLevels', type: 'int', useNull: true}, {name: 'autoNumberReset', type: 'boolean'},
				{name: 'autoNumberResetTo', type: 'int', useNull: true}, {name: 'autoNumberShowParent', type: 'boolean'}, 'autoNumberResult'],
				{autoSync: true, sorters: 'orderByField'}),
			columns: [{text: 'Page', dataIndex: 'questionPage.title', width: 90}, {text: 'Question', dataIndex: 'displayField', flex: 1},
				{text: 'Kind', dataIndex: 'typeDesc', width: 90}, check('Numbered', 'autoNumber'), typeColumn,
				check('Indent inner', 'autoNumberIndentQuestions'), check('Indent next', 'autoNumberIndentNext'),
				check('Unindent next', 'autoNumberUnIndentNext'), number('Levels', 'autoNumberUnindentLevels'), check('Restart', 'autoNumberReset'),
				number('Restart at', 'autoNumberResetTo'), check('Parent\'s number', 'autoNumberShowParent'), {text: 'Number', dataIndex: 'autoNumberResult', width: 70}]
		});
		me.items = [me.settings, me.pageGrid, me.questionGrid];
		me.buttons = [
			{text: 'Save settings and generate the numbers', itemId: 'generate', handler: function() {
				me.saveSettings(function() { me.numbers('generatestaticnumbers'); });
			}},
			{text: 'Clear the numbers', itemId: 'clear', handler: function() { me.numbers('clearstaticnumbers'); }},
			{text: 'Close', handler: function() { me.close(); }}
		];
		me.callParent();
		me.reloadForm();
	},

	/** Reads the form's numbering settings again. */
	reloadForm: function() {
		var me = this;
		comquest.request('form', {method: 'GET', params: {id: me.formID}}, function(answer) {
			me.form = answer.data;
			me.settings.getForm().setValues(me.form);
		});
	},

	/** Saves the settings into the form (a PUT of the form with no pages, which leaves its pages as they are). */
	saveSettings: function(callback) {
		var me = this, form = comquest.complete(Ext.apply({}, me.settings.getForm().getFieldValues(), me.form), 'form');
		form.questionPages = [];
		comquest.request('form', {method: 'PUT', params: {id: me.formID}, jsonData: form}, function(answer) {
			me.form = answer.data;
			callback();
		});
	},

	/** Generates or clears the stored numbers, then shows them. */
	numbers: function(event) {
		var me = this;
		comquest.request(event, {params: {formID: me.formID}}, function() {
			me.pageGrid.getStore().load();
			me.questionGrid.getStore().load();
		});
	}
});

/** The dependency rules between the questions of a form, with the errors that the rules hold. */
Ext.define('comquest.FormDependenciesWindow', {
	extend: 'Ext.window.Window',
	title: 'Question dependencies',
	width: 900,
	height: 600,
	layout: 'border',
	maximizable: true,
	closeAction: 'hide',
	formID: null,

	initComponent: function() {
		var me = this, params = {formID: me.formID};
		me.questions = comquest.store('formquestionstructure', params, ['id', 'title', 'type', 'typeConfig', 'question.type', 'question.typeConfig',
			'questionPage.title', 'displayField', 'orderByField'], {sorters: 'orderByField'});
		me.errors = comquest.store('formruleserrors', params, ['id', 'questionTitle', 'questionPageTitle', 'errorDescription']);
		me.rules = comquest.store('formquestiondependencies', params, ['id', 'question.id', 'type', 'answerValue', 'dependantQuestions',
			'dependantQuestionsDescription', 'description', 'typeDesc', 'questionOrder'], {
			autoSync: true,
			sorters: 'questionOrder',
			listeners: {write: function() { me.errors.load(); }}
		});
		me.ruleGrid = Ext.create('Ext.grid.Panel', {
			region: 'center',
			store: me.rules,
			columns: [{text: 'Question', dataIndex: 'description', flex: 1}, {text: 'Rule', dataIndex: 'typeDesc', flex: 1},
				{text: 'Dependent questions', dataIndex: 'dependantQuestionsDescription', flex: 1}],
			tbar: [
				{text: 'Add', itemId: 'add', handler: function() { me.editRule(null); }},
				{text: 'Change', itemId: 'change', handler: function() { var rule = me.ruleGrid.getSelectionModel().getSelection()[0]; if (rule) me.editRule(rule); }},
				{text: 'Delete', itemId: 'delete', handler: function() { me.rules.remove(me.ruleGrid.getSelectionModel().getSelection()); }}
			],
			listeners: {itemdblclick: function(grid, rule) { me.editRule(rule); }}
		});
		me.items = [me.ruleGrid, {
			xtype: 'grid',
			title: 'Errors in the rules',
			region: 'south',
			height: 150,
			split: true,
			store: me.errors,
			columns: [{text: 'Page', dataIndex: 'questionPageTitle', width: 120}, {text: 'Question', dataIndex: 'questionTitle', flex: 1},
				{text: 'Error', dataIndex: 'errorDescription', flex: 1}]
		}];
		me.buttons = [{text: 'Close', handler: function() { me.close(); }}];
		me.callParent();
	},

	/** A dialog that adds a rule (no rule given) or changes the given one. */
	editRule: function(rule) {
		var me = this, options = Ext.create('Ext.data.Store', {fields: ['label']});
		// the answers to choose from: the options of the question, or of its group for a question of a RadioGroup
		var setOptions = function(question) {
			var config = question.get('question.type') == 'RadioGroup' ? question.get('question.typeConfig') : question.get('typeConfig');
			options.loadData(Ext.Array.map(config ? config.split('|||') : [], function(option) { return {label: option.split('###')[0]}; }));
		};
		var dependants = Ext.create('Ext.grid.Panel', {
			title: 'Dependent questions',
			height: 220,
			store: me.questions,
			selModel: Ext.create('Ext.selection.CheckboxModel'),
			columns: [{text: 'Page', dataIndex: 'questionPage.title', width: 120}, {text: 'Question', dataIndex: 'displayField', flex: 1}]
		});
		var form = Ext.create('Ext.form.Panel', {
			bodyPadding: 10,
			defaults: {anchor: '100%', labelWidth: 130},
			items: [
				{xtype: 'combo', name: 'question.id', fieldLabel: 'Question', editable: false, store: me.questions, queryMode: 'local',
					valueField: 'id', displayField: 'title', listConfig: {getInnerTpl: function() { return '{displayField}'; }},
					listeners: {select: function(combo, questions) { setOptions(questions[0]); }}},
				{xtype: 'combo', name: 'type', fieldLabel: 'Rule', editable: false, value: 'dependent',
					store: [['dependent', 'Enables the dependent questions'], ['exclusive', 'Excludes the dependent questions'],
						['atleastone', 'At least one of the dependent questions must be answered']]},
				{xtype: 'combo', name: 'answerValue', fieldLabel: 'When the answer is', emptyText: 'any answer', multiSelect: true,
					delimiter: '|||', store: options, queryMode: 'local', valueField: 'label', displayField: 'label'},
				dependants
			]
		});
		var dialog = Ext.create('Ext.window.Window', {
			title: rule ? 'Change the rule' : 'Add a rule',
			width: 600,
			modal: true,
			items: [form],
			buttons: [
				{text: 'Save', itemId: 'save', handler: function() {
					var field = function(name) { return form.getForm().findField(name); };
					var values = {'question.id': field('question.id').getValue(), type: field('type').getValue(),
						answerValue: [].concat(field('answerValue').getValue() || []).join('|||'),
						dependantQuestions: Ext.Array.map(dependants.getSelectionModel().getSelection(), function(q) { return q.getId(); }).join(',')};
					if (!values['question.id'])
						return Ext.Msg.alert('Rule', 'Choose the question first.');
					if (rule)
						rule.set(values);
					else
						me.rules.add(values);
					dialog.close();
				}},
				{text: 'Cancel', handler: function() { dialog.close(); }}
			]
		});
		dialog.show();
		if (rule) {
			var question = me.questions.getById(rule.get('question.id'));
			if (question)
				setOptions(question);
			form.getForm().setValues({'question.id': rule.get('question.id'), type: rule.get('type'),
				answerValue: rule.get('answerValue') ? rule.get('answerValue').split('|||') : null});
			var ids = (rule.get('dependantQuestions') || '').split(',');
			dependants.getSelectionModel().select(me.questions.queryBy(function(q) { return Ext.Array.contains(ids, String(q.getId())); }).getRange());
		}
		return dialog;
	}
});

/** Edits the parameters ([{key, operation, value, group}]) of a filter or a generator, then saves its record; keyParams ask parameterKeys for the keys. */
comquest.editParameters = function(store, record, keyParams) {
	var list = record.get('parameterList');
	var params = Ext.create('Ext.data.Store', {fields: ['key', 'operation', 'value', {name: 'group', type: 'int', defaultValue: 1}],
		data: Ext.isArray(list) ? list : Ext.decode(list || '[]')});
	var grid = Ext.create('Ext.grid.Panel', {
		store: params,
		plugins: [{ptype: 'cellediting', clicksToEdit: 1}],
		columns: [
			{text: 'Parameter', dataIndex: 'key', flex: 1, editor: {xtype: 'combo', editable: false, store: comquest.store('parameterKeys', keyParams, ['key', 'description']),
				queryMode: 'local', valueField: 'key', displayField: 'description'}},
			{text: 'Operation', dataIndex: 'operation', width: 170, editor: {xtype: 'combo', editable: false, store: ['EQUALS', 'NOT_EQUALS', 'LIKE', 'NOT_LIKE', 'IN',
				'NOT_IN', 'GRATER_THAN', 'GRATER_OR_EQUALS_THAN', 'LESSER_THAN', 'LESSER_OR_EQUALS_THAN', 'BETWEEN', 'NOT_BETWEEN', 'IS_NULL', 'IS_NOT_NULL']}},
			{text: 'Value', dataIndex: 'value', flex: 1, editor: 'textfield'},
			{text: 'Group', dataIndex: 'group', width: 60, editor: {xtype: 'numberfield', minValue: 1, allowDecimals: false}}
		],
		tbar: [
			{text: 'Add', handler: function() { params.add({}); }},
			{text: 'Delete', handler: function() { params.remove(grid.getSelectionModel().getSelection()); }}
		]
	});
	var dialog = Ext.create('Ext.window.Window', {
		title: 'Parameters',
		width: 640,
		height: 300,
		layout: 'fit',
		modal: true,
		items: [grid],
		buttons: [
			{text: 'Save', handler: function() {
				record.set('parameterList', Ext.encode(Ext.Array.map(params.getRange(), function(p) {
					return {key: p.get('key'), operation: p.get('operation'), value: p.get('value'), group: p.get('group')};
				})));
				store.sync({success: function() { dialog.close(); }});
			}},
			{text: 'Cancel', handler: function() { dialog.close(); }}
		]
	});
	dialog.show();
};

/** The targets of an account (TargetEditorField): lists, chooses, creates, copies and deletes them, and edits the chosen one's filters. */
Ext.define('comquest.TargetSelectWindow', {
	extend: 'Ext.window.Window',
	title: 'Targets',
	width: 760,
	height: 520,
	layout: 'border',
	modal: true,
	closeAction: 'hide',
	simple: false,

	initComponent: function() {
		// the stores load when the window opens or a target is chosen
		var me = this, later = {autoLoad: false};
		me.fieldID = me.getId().replace(/(Simple)?comp$/, '');
		me.created = {};
		me.profileCombo = Ext.create('Ext.form.field.ComboBox', {
			fieldLabel: 'Profile',
			labelWidth: 50,
			editable: false,
			store: me.profileStore,
			queryMode: 'local',
			valueField: 'k',
			displayField: 'v',
			value: me.profileID || (me.simple ? me.profileStore.first().get('k') : '-1'),
			disabled: me.allowProfilechange === false,
			listeners: {select: function() { me.loadTargets(); }}
		});
		me.targets = comquest.store('targets', {accountID: me.accountID}, ['id', 'description', 'accountProfile.profileClassId', 'accountProfile.account.id',
			'profileDescription', 'configDesc'], later);
		me.grid = Ext.create('Ext.grid.Panel', {
			region: 'center',
			store: me.targets,
			plugins: [{ptype: 'cellediting', clicksToEdit: 2}],
			columns: [{text: 'Description', dataIndex: 'description', flex: 1, editor: {xtype: 'textfield', allowBlank: false}},
				{text: 'Profile', dataIndex: 'profileDescription', width: 120}, {text: 'Configuration', dataIndex: 'configDesc', flex: 1, hidden: me.simple}],
			tbar: [me.profileCombo, '-',
				{text: 'New', hidden: me.newTargets === false, handler: function() { me.newTarget(); }},
				{text: 'Copy', hidden: me.simple || me.newTargets === false, handler: function() { if (me.selected()) me.newTarget(me.selected()); }},
				{text: 'Delete', hidden: me.simple || me.deleteTargets === false, handler: function() { me.deleteTarget(); }}
			],
			listeners: {
				beforeedit: function(editor, e) { return me.canEdit(e.record); },
				edit: function() { me.targets.sync(); },
				selectionchange: function() { me.onTargetSelect(); }
			}
		});
		me.items = [me.grid];
		if (!me.simple) {
			me.filters = comquest.store('filters', {}, ['id', 'filterClassId', 'parameterList', 'target.id', 'filterDescription', 'configDesc'], later);
			me.filterTypes = comquest.store('filters', {}, ['id', 'desc'], later);
			me.filterGrid = Ext.create('Ext.grid.Panel', {
				title: 'Filters',
				store: me.filters,
				columns: [{text: 'Filter', dataIndex: 'filterDescription', width: 200}, {text: 'Parameters', dataIndex: 'configDesc', flex: 1}],
				tbar: [
					{xtype: 'combo', itemId: 'filterType', emptyText: 'Filter', editable: false, store: me.filterTypes, queryMode: 'local', valueField: 'id', displayField: 'desc'},
					{text: 'Add', handler: function() { me.addFilter(); }},
					{text: 'Parameters', handler: function() { me.editFilterParameters(); }},
					{text: 'Delete', handler: function() { me.filters.remove(me.filterGrid.getSelectionModel().getSelection()); me.filters.sync(); }}
				]
			});
			var tabs = [me.filterGrid];
			if (me.hasGenerators) {
				me.generators = comquest.store('generators', {}, ['id', 'generatorDescription', 'configDesc'], later);
				tabs.push({xtype: 'grid', title: 'Generators', store: me.generators,
					columns: [{text: 'Generator', dataIndex: 'generatorDescription', width: 200}, {text: 'Parameters', dataIndex: 'configDesc', flex: 1}]});
			}
			me.details = Ext.create('Ext.tab.Panel', {region: 'south', height: 200, split: true, disabled: true, items: tabs});
			me.items.push(me.details);
		}
		me.buttons = [
			{text: 'Choose', handler: function() { me.choose(); }},
			{text: 'Close', handler: function() { me.close(); }}
		];
		me.callParent();
	},

	/** Lists the targets again on every opening, with the one in the tag's field chosen. */
	onShow: function() {
		var me = this, field = Ext.getDom(me.fieldID);
		me.callParent(arguments);
		if (field)
			me.targetID = field.value;
		me.loadTargets();
	},

	loadTargets: function() {
		var me = this;
		me.targets.getProxy().extraParams.profileID = me.profileCombo.getValue();
		me.targets.load(function() {
			var target = me.targets.getById(Number(me.targetID));
			if (target)
				me.grid.getSelectionModel().select(target);
		});
	},

	selected: function() {
		return this.grid.getSelectionModel().getSelection()[0];
	},

	/** Existing targets only when editExistingTargets allows it; the ones created here always. */
	canEdit: function(target) {
		return this.editExistingTargets !== false || this.created[target.getId()] === true;
	},

	/** Shows the filters (and generators) of the chosen target. */
	onTargetSelect: function() {
		var me = this, target = me.selected();
		if (me.simple)
			return;
		me.details.setDisabled(!target);
		if (!target)
			return;
		me.filterGrid.down('toolbar').setDisabled(!me.canEdit(target));
		me.filters.getProxy().extraParams.targetID = target.getId();
		me.filters.load();
		me.filterTypes.getProxy().extraParams.profileID = target.get('accountProfile.profileClassId');
		me.filterTypes.load();
		if (me.generators) {
			me.generators.getProxy().extraParams.targetID = target.getId();
			me.generators.load();
		}
	},

	/** A new target of the chosen profile, or a copy (with its filters) of the given one. */
	newTarget: function(source) {
		var me = this, profile = source ? source.get('accountProfile.profileClassId') : me.profileCombo.getValue();
		if (!profile || profile == '-1')
			return Ext.Msg.alert(me.title, 'Choose a profile first.');
		Ext.Msg.prompt(me.title, 'Description of the new target', function(answer, description) {
			if (answer != 'ok' || Ext.isEmpty(description))
				return;
			var target = me.targets.add({description: description, 'accountProfile.profileClassId': profile,
				configDesc: source ? '\u00abCOPY_FROM:' + source.getId() + '\u00bb' : ''})[0];
			me.targets.sync({success: function() {
				me.created[target.getId()] = true;
				me.grid.getSelectionModel().select(target);
			}});
		}, me, false, source ? source.get('description') : '');
	},

	deleteTarget: function() {
		var me = this, target = me.selected();
		if (target)
			Ext.Msg.confirm(me.title, 'Delete the target "' + Ext.String.htmlEncode(target.get('description')) + '"?', function(answer) {
				if (answer == 'yes') {
					me.targets.remove(target);
					me.targets.sync();
				}
			});
	},

	addFilter: function() {
		var me = this, type = me.filterGrid.down('#filterType').getValue();
		if (type) {
			me.filters.add({filterClassId: type, parameterList: '[]'});
			me.filters.sync();
		}
	},

	editFilterParameters: function() {
		var me = this, filter = me.filterGrid.getSelectionModel().getSelection()[0];
		if (filter)
			comquest.editParameters(me.filters, filter, {accountID: me.accountID, profileID: me.selected().get('accountProfile.profileClassId'),
				filterID: filter.get('filterClassId')});
	},

	/** Puts the chosen target into the tag's field and description, then runs the tag's callback. */
	choose: function() {
		var me = this, target = me.selected();
		if (!target)
			return;
		me.targetID = target.getId();
		Ext.getDom(me.fieldID).value = target.getId();
		Ext.getDom(me.fieldID + 'desc').value = target.get('description');
		me.close();
		if (me.callback)
			me.callback();
	}
});

/** Chooses or creates a target of a profile, with no filters. */
Ext.define('comquest.TargetSelectWindowSimple', {
	extend: 'comquest.TargetSelectWindow',
	simple: true,
	height: 400
});

/** The generators of a survey's target (SurveyGeneratorsEditorField), and the survey's questions that a generator answers. */
Ext.define('comquest.SurveyGeneratorsEditWindow', {
	extend: 'Ext.window.Window',
	title: 'Generators',
	width: 760,
	height: 520,
	layout: 'border',
	modal: true,
	closeAction: 'hide',

	initComponent: function() {
		// the stores load when the window opens
		var me = this, later = {autoLoad: false}, params = {targetID: me.targetID, surveyID: me.surveyID, surveyReportID: me.surveyReportID};
		if (me.targetDesc)
			me.title += ': ' + me.targetDesc + ' (' + me.profileDesc + ')';
		me.generators = comquest.store('generators', params, ['id', 'generatorClassId', 'generatorPurpose', 'titleTemplate', 'parameterList',
			'generatorDescription', 'configDesc'], later);
		me.generatorTypes = comquest.store('generators', {profileID: me.profileID}, ['id', 'desc'], later);
		me.generatorList = comquest.store('mapQuestionGeneratorList', params, ['id', 'desc'], {
			autoLoad: false,
			listeners: {load: function(store) { store.insert(0, {id: null, desc: ''}); }}
		});
		me.questions = comquest.store('mapQuestionGenerators', {surveyID: me.surveyID}, ['id', 'questionDescription', 'surveyGeneratorQuestions.targetGenerator.id'], later);
		me.generatorGrid = Ext.create('Ext.grid.Panel', {
			region: 'north',
			height: 200,
			split: true,
			title: 'Generators of the target',
			store: me.generators,
			columns: [
				{text: 'Generator', dataIndex: 'generatorDescription', width: 200},
				{text: 'Purpose', dataIndex: 'generatorPurpose', width: 90, renderer: function(value) { return value == 'Q' ? 'Questions' : 'Surveys'; }},
				{text: 'Title', dataIndex: 'titleTemplate', width: 150},
				{text: 'Parameters', dataIndex: 'configDesc', flex: 1}
			],
			tbar: me.readonly ? null : [
				{xtype: 'combo', itemId: 'type', emptyText: 'Generator', editable: false, store: me.generatorTypes, queryMode: 'local', valueField: 'id', displayField: 'desc'},
				{xtype: 'combo', itemId: 'purpose', width: 100, editable: false, store: [['S', 'Surveys'], ['Q', 'Questions']], value: 'S'},
				{text: 'Add', handler: function() { me.addGenerator(); }},
				{text: 'Parameters', handler: function() { me.editGeneratorParameters(); }},
				{text: 'Delete', handler: function() {
					me.generators.remove(me.generatorGrid.getSelectionModel().getSelection());
					me.generators.sync({success: function() { me.reload(); }});
				}}
			]
		});
		me.items = [me.generatorGrid, {
			xtype: 'grid',
			region: 'center',
			title: 'Questions answered by a generator',
			store: me.questions,
			plugins: me.readonly ? [] : [{ptype: 'cellediting', clicksToEdit: 1}],
			columns: [{text: 'Question', dataIndex: 'questionDescription', flex: 1},
				{text: 'Generator', dataIndex: 'surveyGeneratorQuestions.targetGenerator.id', width: 250, renderer: function(value) {
					var generator = me.generatorList.getById(value);
					return generator ? generator.get('desc') : '';
				}, editor: {xtype: 'combo', editable: false, store: me.generatorList, queryMode: 'local', valueField: 'id', displayField: 'desc'}}],
			listeners: {edit: function(editor, e) { me.mapQuestion(e.record, e.value); }}
		}];
		me.buttons = [{text: 'Close', handler: function() { me.close(); }}];
		me.callParent();
	},

	/** Reads everything again on every opening. */
	onShow: function() {
		var me = this;
		me.callParent(arguments);
		if (!me.readonly)
			me.generatorTypes.load();
		me.reload();
	},

	reload: function() {
		var me = this;
		me.generators.load();
		me.generatorList.load(function() { me.questions.load(); });
	},

	addGenerator: function() {
		var me = this, type = me.generatorGrid.down('#type').getValue();
		if (type) {
			me.generators.add({generatorClassId: type, generatorPurpose: me.generatorGrid.down('#purpose').getValue(), parameterList: '[]'});
			me.generators.sync({success: function() { me.reload(); }});
		}
	},

	editGeneratorParameters: function() {
		var me = this, generator = me.generatorGrid.getSelectionModel().getSelection()[0];
		if (generator)
			comquest.editParameters(me.generators, generator, {accountID: me.accountID, profileID: me.profileID, generatorID: generator.get('generatorClassId')});
	},

	/** Maps the edited question to the chosen generator (none: unmapped); the handler reads the question's id from the request, not the body. */
	mapQuestion: function(question, generatorID) {
		if (question.dirty)
			comquest.request('mapQuestionGenerators', {method: 'PUT', params: {surveyID: this.surveyID, id: question.getId()},
				jsonData: {'surveyGeneratorQuestions.targetGenerator.id': generatorID}}, function() { question.commit(); });
	}
});
